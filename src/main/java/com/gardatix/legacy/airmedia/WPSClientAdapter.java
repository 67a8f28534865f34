package com.gardatix.legacy.airmedia;

import android.os.Handler;
import android.os.Looper;

import com.telverel.shotAndShow.ShotAndShow;
import com.telverel.viewer.DocViewer;
import com.telverel.viewer.PhotoViewer;
import com.telverel.viewer.WebViewer;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.nio.ByteBuffer;

/** The app's receiver client: hands the receiver's requests to the screens. */
public class WPSClientAdapter extends WPSClient
{
	/** The announce of the receiver last asked; never null, the viewers read it when local too. */
	public static DevAnnounceType DevAnnounce = new DevAnnounceType();
	public String deviceIP;
	private OnForwardMessageListener m_OnForwardMessageListener;

	public interface OnForwardMessageListener
	{
		void onForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage);
	}

	public WPSClientAdapter() throws WPSException
	{
	}

	/** null clears the listener. */
	public void setOnForwardMessage(OnForwardMessageListener listener)
	{
		m_OnForwardMessageListener = listener;
	}

	/** The receiver asks this sender to play: the screen in front sends its image. */
	@Override
	public void OnStartPlayImage(byte pucSplit)
	{
		Global.isCalledByConferenceControl = true;
		if (Global.m_PhotoViewerContext != null)
		{
			((PhotoViewer) Global.m_PhotoViewerContext).onStartPlayImage(pucSplit);
		}
		else if (Global.m_DocViewerContext != null)
		{
			((DocViewer) Global.m_DocViewerContext).onStartPlayImage(pucSplit);
		}
		else if (Global.m_WebViewerContext != null)
		{
			((WebViewer) Global.m_WebViewerContext).onStartPlayImage(pucSplit);
		}
		else if (Global.m_ShotAndShowContext != null)
		{
			((ShotAndShow) Global.m_ShotAndShowContext).onStartPlayImage(pucSplit);
		}
		else if (Global.m_DocPicSelectContext != null)
		{
			((DocAndPicSelection) Global.m_DocPicSelectContext).onStartPlayImage(pucSplit);
		}
	}

	/** The receiver stops this sender: the screen in front stops showing. */
	@Override
	public void OnStopPlayImage(byte pucSplit)
	{
		super.OnStopPlayImage(pucSplit);
		if (Global.m_PhotoViewerContext != null)
		{
			((PhotoViewer) Global.m_PhotoViewerContext).onStopPlayImage();
		}
		else if (Global.m_DocViewerContext != null)
		{
			((DocViewer) Global.m_DocViewerContext).onStopPlayImage();
		}
		else if (Global.m_WebViewerContext != null)
		{
			((WebViewer) Global.m_WebViewerContext).onStopPlayImage();
		}
		else if (Global.m_ShotAndShowContext != null)
		{
			((ShotAndShow) Global.m_ShotAndShowContext).onStopPlayImage();
		}
		else if (Global.m_DocPicSelectContext != null)
		{
			Global.isCalledByConferenceControl = false;
			((DocAndPicSelection) Global.m_DocPicSelectContext).stopPlayDoc();
		}
		else if (Global.m_LoginContext != null)
		{
			((Login) Global.m_LoginContext).onStopPlayImage();
		}
	}

	@Override
	public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage)
	{
		OnForwardMessageListener listener = m_OnForwardMessageListener;
		if (listener != null)
		{
			listener.onForwardMessage(nRecipientID, nSize, sSendMessage, strReplyMessage);
		}
	}

	/** The receiver closed the connection: back to the first screen on the UI thread. */
	@Override
	public void OnConnectClose()
	{
		super.OnConnectClose();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Global.backToFirstPage(true);
			}
		});
	}
}
