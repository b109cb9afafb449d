/*
 * Logs a user into an XMPP server on a background thread and keeps retrying after failures. The
 * singleton's login waits, then starts a thread that waits again, sets up the connection config,
 * logs in, and attaches the shared chat listener plus a connection listener holding the
 * credentials. On an XMPP error with code 401 or 407, it tries to register the account with the
 * same credentials before retrying. Each caught exception leads to another login call with no
 * attempt limit, while a login that ends unauthenticated without an exception is only logged.
 */
package com.belnelia.nmagent.proxy.xmpp;

import android.util.Log;

import com.belnelia.nmagent.proxy.MsgListener;
import com.belnelia.nmagent.util.CommUtil;
import com.belnelia.tvliveremote.utils.LogUtil;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class XMPPRequestHander {

	public static final String TAG = "XMPPRequestHander";

	/**
	 * Created eagerly, and the constructor is private, so getInstance is the only way to obtain
	 * it.
	 */
	private static XMPPRequestHander sInstance = new XMPPRequestHander();

	private XMPPRequestHander() {
	}

	public static XMPPRequestHander getInstance() {
		return sInstance;
	}

	public void login(final String username, final String password) {
		try {
			// This wait runs on the caller's thread, and the worker waits again before connecting,
			// so each attempt is delayed twice.
			CommUtil.waitFor(3000);
			LogUtil.d(TAG, "XMPP login....  username : " + username);
			new Thread() {

				@Override
				public void run() {
					CommUtil.waitFor(3000);
					try {
						XMPPConnectionUtils.iniConnectionConfig();
						XMPPConnectionUtils.getConnection().login(username,
								password);
						XMPPConnectionUtils.getConnection().getChatManager()
								.addChatListener(MsgListener.getInstance());
						XMPPConnectionUtils.getConnection()
								.addConnectionListener(
										new MsgConnectionListener(username,
												password));
						if (XMPPConnectionUtils.getConnection()
								.isAuthenticated()) {
							LogUtil.d(TAG, "XMPP login success!!");
						} else {
							LogUtil.v(TAG, "XMPP login failed!!" + username);
						}
					} catch (XMPPException xe) {
						LogUtil.e(TAG, xe.getMessage());

						XMPPError xmppError = xe.getXMPPError();
						if (xmppError != null) {

							int code = xmppError.getCode();

							Log.v("IMXmppManager", "连接断开，错误码" + code);

							// 认证失败时尝试注册账号
							if (code == 407 || code == 401) {
								try {
									AccountManager amgr = XMPPConnectionUtils
											.getConnection()
											.getAccountManager();
									amgr.createAccount(username, password);
								} catch (Exception ee) {
									LogUtil.e(TAG, ee.getMessage());
								}
							}

						}

						// The retry runs whether or not account creation succeeded, and it starts
						// a new thread while this one ends.
						login(username, password);
					}

					catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
						login(username, password);
					}
				}

			}.start();

		} catch (Exception ie) {
			LogUtil.e(TAG, ie.getMessage());
			login(username, password);
		}
	}

	class MsgConnectionListener implements ConnectionListener {
		private String username;
		private String password;

		MsgConnectionListener(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public void connectionClosed() {
			LogUtil.e(TAG, "connectionClosed relogin");
			LogUtil.removeLogCallback();
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			LogUtil.e(TAG, "connectionClosedOnError relogin : "
					+ e.getMessage());
			LogUtil.removeLogCallback();
			// Only an error close starts a new login, while a normal close in connectionClosed
			// just removes the log callback.
			login(username, password);
		}

		@Override
		public void reconnectingIn(int time) {
			LogUtil.e(TAG, "reconnectingIn");
		}

		@Override
		public void reconnectionSuccessful() {
			LogUtil.e(TAG, "reconnectionSuccessful");
		}

		@Override
		public void reconnectionFailed(Exception e) {
			LogUtil.e(TAG, "reconnectionFailed : " + e.getMessage());
		}

	}
}
