/*
 * Gives a do-nothing base for frame-buffer capture. Every void method has an empty body, Open
 * returns 0, Start returns true and GetStatus reports STATUS_STOP. Real behaviour comes only from
 * subclasses that override these methods. The enums name the play state and pixel layouts such
 * overrides can use.
 */
package com.telverel.wps;

import android.graphics.Point;
import android.view.View;

import java.nio.IntBuffer;

public class FrameBufferBase
{
  public enum STATUS
  {
    STATUS_STOP,
    STATUS_PLAY,
    STATUS_PAUSE
  };
  public enum COLOR_FORMAT
  {
    CF_UNKNOW,
    /**
     * The names give bits per pixel, then the bits per channel: 565 packs 5, 6 and 5 bits into 16.
     */
    CF_16BPP_0555,
    CF_16BPP_565,
    CF_32BPP_0888,
    CF_32BPP_8888,
    CF_32BPP_X888
  };
  
  public void SetWindowCapture(View hCapWnd)
  {
    
  }
  
  public void SetRotateDegree(int degree)
  {
    
  }
  
  public void SetSelectFmt(IBClient.IB_FORMAT selectFmt)
  {
    
  }

  /**
   * Leaves both buffers unchanged, so the caller reads back whatever it put there.
   */
  public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight)
  {
    
  }

  public void SetMaxFPS(int nMaxFPS)
  {
    
  }

  public void SetColorFormat(COLOR_FORMAT nColorFormat)
  {
    
  }

  public void SetRectDist(int nRectDist)
  {
    
  }

  public void SetMaxFrameTime(int nMaxFrameTime)
  {
    
  }

  /**
   * Returns 0 without using any of its arguments.
   */
  public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter,
      int nOutWidth, int nOutHeight) throws WPSException
  {
    return 0;
  }

  public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight)
  {
    
  }

  public boolean Start() throws WPSException
  {
    return true;
  }

  public void RefreshScreen() throws WPSException
  {
    
  }

  public void Pause()
  {
    
  }

  public void Resume()
  {
    
  }

  /**
   * Stays STATUS_STOP even after Start or Resume, because this base keeps no state.
   */
  public STATUS GetStatus()
  {
    return STATUS.STATUS_STOP;
  }

  public void Stop()
  {
    
  }

  public void Close()
  {
    
  }

  public void SetCursorPosition(Point point)
  {
    
  }

  public void SetCursorMode(boolean bCursorMode)
  {
    
  }

  public void SetBitCount(short biBitCount)
  {
    
  }

  public void Set16BitRGB(boolean bRGB565)
  {
    
  }

}
