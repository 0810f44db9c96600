/*
 * Queues numbered messages for the native engine from any thread and delivers them in one batch on
 * the thread that calls processMessages, which here is the render loop in GameViewRender. Each
 * message carries an ID and up to two strings, and the string count picks which native onMessage
 * variant receives it. One lock guards the list, so a push waits while a batch is being
 * dispatched.
 */
package com.quanevo.bfg.placeholder;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class GameNativeMsgProcessor
{
    public static final int EMsgGameUnlocked       = 1000;
    public static final int EMsgBackPressed        = 1001;

    public static final int EMsgBFG_onCreate       = 2000;
    public static final int EMsgBFG_ColdStart      = 2001;
    public static final int EMsgBFG_SplashComplete = 2002;

    public static final int EMsgBFG_CheckRateGame  = 3000;

    public static class IAPPurchaseState
    {
        public static final int E_UNKNOWN = -1;
        public static final int E_SUCCESS = 10;
        public static final int E_FAILURE = 11;
        public static final int E_RESTORED = 12;

        /**
         * Maps a billing response code to the states above: 0 and 7 give E_SUCCESS, 12 gives
         * E_RESTORED, and every other value gives E_FAILURE, so E_UNKNOWN is never returned.
         */
        public static int FromInAppBillingResponceCodeToAPPurchaseState(int StateIn)
        {
            if ((StateIn == 0) || (StateIn == 7))
                return E_SUCCESS;
            else if (StateIn == 12)
                return E_RESTORED;
            else
                return E_FAILURE;
        }
    }

    public static final int EMsgBFG_IAPItemDetailsRequestResult = 5000;

    public static final int EMsgBFG_OnPurchaseItemResult = 6000;

    public static final int EMsgBFG_OnRedeemCodeResult = 7000;

    public static final int EMsgBFG_OnVideoAdsShowed = 8000;

    public static final int EMsgBFG_OnNotificationClick = 9000;

    /**
     * One queued entry. The number of strings in m_vArgs, from zero to two when built by the
     * pushMessage overloads, decides which native call is used.
     */
    private class Message
    {
        int m_nID;
        ArrayList<String>  m_vArgs;

        private Message(int nID)
        {
            super();
            m_nID = nID;
            m_vArgs = new ArrayList<String> ();
        }
    }

    private ArrayList<Message> m_vMessages;
    private final ReentrantLock m_mutex = new ReentrantLock();

    public GameNativeMsgProcessor()
    {
        super();
        m_vMessages = new ArrayList<Message> ();
    }

    public void pushMessage(int nID)
    {
        pushMessage(new Message(nID));
    }

    public void pushMessage(int nID, String srArg1)
    {
        Message msg = new Message(nID);
        msg.m_vArgs.add(srArg1);
        pushMessage(msg);
    }

    public void pushMessage(int nID, String srArg1, String srArg2)
    {
        Message msg = new Message(nID);
        msg.m_vArgs.add(srArg1);
        msg.m_vArgs.add(srArg2);
        pushMessage(msg);
    }

    /**
     * Appends under the lock, so a concurrent push or a running dispatch never sees the list
     * mid-change; any exception is logged, not rethrown.
     */
    public void pushMessage(Message msg)
    {
        try
        {
            m_mutex.lock();

            try
            {
                m_vMessages.add(msg);
            }
            finally
            {
                m_mutex.unlock();
            }
        }
        catch (Exception e)
        {
            Log.e("App", "Exception: " + Log.getStackTraceString(e) );
        }

    }

    public void processMessages()
    {


        try
        {
            m_mutex.lock();

            try
            {
                // The loop reads size() on every pass and the lock is reentrant, so a message
                // pushed from inside a native callback on this thread is appended and delivered in
                // the same batch.
                for (int i = 0; i < m_vMessages.size(); ++i)
                {

                    final Message msg = m_vMessages.get(i);

                    // A message with more than two strings matches no case and is discarded when
                    // the list is cleared.
                    switch (msg.m_vArgs.size())
                    {
                        case 0:
                            {
                                GameCoreLib.onMessage(msg.m_nID);
                                break;
                            }
                        case 1:
                            {
                                GameCoreLib.onMessage1(msg.m_nID, msg.m_vArgs.get(0));
                                break;
                            }

                        case 2 :
                            {
                                GameCoreLib.onMessage2(msg.m_nID, msg.m_vArgs.get(0), msg.m_vArgs.get(1));
                                break;
                            }
                    }


                }
                // Clearing happens only after the whole loop. If a dispatch throws, nothing is
                // cleared, and the entire list, including entries already delivered, is dispatched
                // again on the next call.
                m_vMessages.clear();
            }
            finally
            {
                m_mutex.unlock();
            }
        }
            catch (Exception e)
        {
            Log.e("App", "Exception: " + Log.getStackTraceString(e) );
        }


    }
}
