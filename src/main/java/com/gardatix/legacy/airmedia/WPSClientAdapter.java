package com.gardatix.legacy.airmedia;

import android.os.Handler;
import android.os.Looper;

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
