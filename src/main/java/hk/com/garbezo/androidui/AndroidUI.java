/*
 * Static bridge between a Unity game and Android. It shows toasts, progress dialogs and alert
 * dialogs with an optional text field, opens URIs, reports device details, and hands a JSON array
 * of notification messages to AndroidService. Results go back through UnityPlayer.UnitySendMessage
 * as a JSON string, to the GameObject "AndroidUI" and the method named by the caller's callback
 * string. Most work is posted to the Unity activity's UI thread. Notification data flows from
 * setNotMsg to createService, which restarts and binds the service; the connection callback then
 * delivers the array and unbinds.
 */
package hk.com.garbezo.androidui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUI
{
    /**
     * The single tracked progress dialog, replaced by showProgressDialog and read by
     * dismissProgressDialog, both on the UI thread.
     */
    private static ProgressDialog   m_progressDialog = null;
    /**
     * Kept so the next createService call can stop the previous service before starting a new one.
     */
    private static Intent           m_serviceIntent = null;
    private static AndroidService   m_service = null;
    /**
     * The last successfully parsed array. A failed parse in setNotMsg leaves the previous array
     * here, and the service is still restarted with it if one exists.
     */
    private static JSONArray        m_arrNotMsg = null;
    /**
     * True between bindService and unbindService, so doUnbindService unbinds at most once per
     * bind.
     */
    private static boolean          m_bBind = false;
    private static ServiceConnection m_connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // The binder is cast to AndroidService.LocalBinder, so the bound service must return
            // that type from its bind call.
            m_service = ((AndroidService.LocalBinder)service).getService();
            if ( m_arrNotMsg != null )
                m_service.addNotMsg( m_arrNotMsg );
            // Unbinding right after the hand-off is possible because createService also started
            // the service with startService, which keeps it running without a binding.
            doUnbindService();
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            m_service = null;
        }
    };

    public static Activity getUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * Sends {"info": "<multi-line text>"} to strCallback. If the put fails, an empty JSON object
     * is sent instead.
     */
    public static void getDeviceInfo( final String strCallback )
    {
        getUnityActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                String strInfo = "Device-infos:";

                strInfo += "\n OS Version: " + System.getProperty( "os.version" ) + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
                strInfo += "\n OS API Level: " + android.os.Build.VERSION.SDK;
                strInfo += "\n Device: " + android.os.Build.DEVICE;
                strInfo += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

                JSONObject jResult = new JSONObject();
                try
                {
                    jResult.put( "info", strInfo );
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }

                UnityPlayer.UnitySendMessage( "AndroidUI", strCallback, jResult.toString() );
            }
        } );
    }

    public static void openURI( final String strURI )
    {
        getUnityActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // ACTION_VIEW lets the system pick the handler from the URI's scheme, for example
                // a browser for an http URI.
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setData(Uri.parse( strURI ));
                getUnityActivity().startActivity( intent );
            }
        } );
    }

    public static void showProgressDialog( final String strTitle, final String strMsg )
    {
        getUnityActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Only the most recent dialog is kept, so one still showing is dismissed first.
                dismissProgressDialog();
                // dismissProgressDialog posts with runOnUiThread, which runs immediately when
                // already on the UI thread. The old dialog is therefore closed before this field
                // is overwritten.
                m_progressDialog = ProgressDialog.show( getUnityActivity(), strTitle, strMsg );
            }
        } );
    }

    public static void dismissProgressDialog()
    {
        getUnityActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The null check covers calls before any dialog was shown, and isShowing skips
                    // a dialog that is already gone.
                    if ( ( m_progressDialog != null ) && ( m_progressDialog.isShowing() ) )
                        m_progressDialog.dismiss();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        } );
    }

    public static void showToast( final String strMsg, final int duration )
    {
        getUnityActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // duration goes straight to Toast, so it should be Toast.LENGTH_SHORT (0) or
                // Toast.LENGTH_LONG (1).
                Toast.makeText( getUnityActivity(), strMsg, duration ).show();
            }
        } );
    }

    public static void showAlertDialog( final String strTitle, final String strMsg, final String strNegative, final String strPositive, final String strCallback )
    {
        // The untyped null cannot match the int parameter, so this resolves to the private
        // EditText overload and the dialog has no input field.
        showAlertDialog( strTitle, strMsg, strNegative, strPositive, null, strCallback );
    }

    /**
     * The inputType value is passed to EditText.setInputType, so it takes android.text.InputType
     * flags. The field is 10 ems wide and wraps its content.
     */
    public static void showAlertDialog( final String strTitle, final String strMsg, final String strNegative, final String strPositive, int inputType, final String strCallback )
    {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        final EditText inputText = new EditText( getUnityActivity() );
        inputText.setInputType( inputType );
        inputText.setEms( 10 );
        inputText.setLayoutParams( params );

        showAlertDialog( strTitle, strMsg, strNegative, strPositive, inputText, strCallback );
    }

    /**
     * A button is added only when its label is non-null. Each button reports {"which": n}, where n
     * is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1).
     */
    private static void showAlertDialog( String strTitle, String strMsg, String strNegative, String strPositive, final EditText inputText, final String strCallback )
    {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder( getUnityActivity() );
		adBuilder.setIcon( android.R.drawable.ic_dialog_alert );
		adBuilder.setTitle( strTitle );
        // strMsg is parsed as HTML inside a <small> tag, so markup in it is rendered, with no
        // image getter or custom tag handler.
        adBuilder.setMessage( Html.fromHtml( "<small>" + strMsg + "</small>", null, null ) );
        if ( inputText != null )
            adBuilder.setView(inputText);

        if ( strNegative != null )
        {
            adBuilder.setNegativeButton( strNegative, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    JSONObject jResult = new JSONObject();
                    try
                    {
                        jResult.put( "which", which );
                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                    }

                    UnityPlayer.UnitySendMessage( "AndroidUI", strCallback, jResult.toString() );
                }
            } );
        }
        if ( strPositive != null )
        {
            adBuilder.setPositiveButton( strPositive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    JSONObject jResult = new JSONObject();
                    try
                    {
                        jResult.put( "which", which );
                        // Only the positive button returns the typed text, as "input". The
                        // negative button reports just "which".
                        if ( inputText != null )
                            jResult.put( "input", inputText.getText().toString() );
                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                    }

                    UnityPlayer.UnitySendMessage( "AndroidUI", strCallback, jResult.toString() );
                }
            } );
        }

        // The builder is configured on the calling thread; only create and show are posted to the
        // UI thread.
        getUnityActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                adBuilder.create().show();
            }
        } );
    }

    public static void setNotMsg( String strJson )
    {
        try
        {
            // Expects a JSON array string such as "[...]". An object or malformed text throws
            // JSONException, which is logged here.
            m_arrNotMsg = new JSONArray( strJson );
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if ( m_arrNotMsg != null )
            createService();
    }

    protected static void createService()
    {
        getUnityActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Stopping any earlier instance first means each setNotMsg call restarts the
                // service rather than stacking starts.
                if ( m_serviceIntent != null )
                {
                    getUnityActivity().stopService( m_serviceIntent );
                    m_serviceIntent =  null;
                }

                m_serviceIntent =  new Intent( getUnityActivity(), AndroidService.class );
                getUnityActivity().startService( m_serviceIntent );
                // The bind must follow startService so the connection callback can pass
                // m_arrNotMsg to the newly started service.
                doBindService();

            }
        });
    }

    private static void doBindService()
    {
        getUnityActivity().bindService( m_serviceIntent, m_connection, Context.BIND_AUTO_CREATE );
        // The flag is set as soon as bindService is requested, before onServiceConnected fires.
        m_bBind = true;
    }

    private static void doUnbindService()
    {
        if (m_bBind)
        {
            getUnityActivity().unbindService( m_connection );
            m_bBind = false;
        }
    }

}
