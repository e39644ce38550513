/*
 * Dialog fragment that shows either a remote URL or an inline HTML fragment in a
 * JavaScript-enabled WebView, chosen from its arguments Bundle. A factory method stores the URL or
 * the HTML. onCreateView wires console logging and forwards page-start and error events to an
 * optional CallbacksListener. onResume performs the single load once the view exists, and the
 * contentLoaded flag, reset on each view creation, keeps repeated resumes from reloading. URLs
 * ending in .pdf are routed through a viewer URL prefix, and non-empty form data turns the load
 * into a POST.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class WebViewFragment extends DialogFragment {


    ///////////////////////////////////////////
    //////////// CONSTS
    ///////////////////////////////////////////
    public static final String TAG="__WEB_VIEW_ACTIVITY";
    /**
     * Argument keys. ARGS_FORM_DATA is read in onResume but neither factory sets it, so it only
     * has effect if a caller puts it into the arguments bundle directly.
     */
    public static final String ARGS_URL="__args_url";
    public static final String ARGS_FORM_DATA="__args_form_data";
    public static final String ARGS_HTML_CONTENTS="__args_html_contents";


    ///////////////////////////////////////////
    //////////// VARS
    ///////////////////////////////////////////
    private WebView webView;
    /**
     * Optional receiver of page-start and load-error events; it may be set at any time and is
     * checked for null in each callback.
     */
    private CallbacksListener listener;
    /**
     * True once onResume has issued the load for the current view; reset in onCreateView so that a
     * recreated view loads again.
     */
    private boolean contentLoaded=false;


    ///////////////////////////////////////////
    ///////////////////////////////////////////
    //////////// METHODS
    ///////////////////////////////////////////
    ///////////////////////////////////////////

    public static WebViewFragment newInstanceURL(final String url){
        // Only ARGS_URL is stored, so onResume takes the URL branch unless the string is empty.
        WebViewFragment fragment=new  WebViewFragment();
        Bundle bundle=new Bundle();
        bundle.putString(ARGS_URL,url);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores only the body markup; since no URL is set, onResume wraps it in html and body tags.
     */
    public static WebViewFragment newInstanceHTML(final String html){
        WebViewFragment fragment=new  WebViewFragment();
        Bundle bundle=new Bundle();
        bundle.putString(ARGS_HTML_CONTENTS,html);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not here.
        View view= LayoutInflater.from(getActivity()).inflate(R.layout.fragment_web,container,false);

        //get views
        webView=(WebView) view.findViewById(R.id.web_view_main);
        // Reset here rather than only at construction so that a view recreated after onDestroyView
        // gets its content loaded into the new WebView.
        contentLoaded=false;
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Settings.logDebug(consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                // Returning false leaves the WebView's default console handling in place after the
                // debug log.
                return false;
            }
        });
        // Scripts in loaded pages run, and their console output reaches the chrome client set
        // above.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every page start, including redirects after the first load, reporting
                // the URL being started.
                if(listener!=null){
                    listener.onURLLoad(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(listener!=null){
                    listener.onURLError(failingUrl,errorCode,description);
                }
            }
        });


        //return
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog's content is set, which happens
        // later when the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume(){
        super.onResume();
        //goto url
        if(getArguments()!=null&&!contentLoaded){
            contentLoaded=true;
            //load url
            String url=getArguments().getString(ARGS_URL);
            // With no URL argument the HTML argument is used; if that is also null, string
            // concatenation places the text "null" inside the body.
            if(StringUtils.isEmpty(url)){//load html contents
                final String html="<html><body>"+getArguments().getString(ARGS_HTML_CONTENTS)+"</body></html>";
                loadHTMLContent(html);
            }else{
                //pdf files are opened through the pdf viewer url
                if(url.toLowerCase(Locale.ROOT).endsWith(".pdf")&&!url.toLowerCase(Locale.ROOT).startsWith(getString(R.string.google_drive_pdf_visor_url))){
                    url=getString(R.string.google_drive_pdf_visor_url)+url;
                }
                //load!!
                Log.e("LOAD_URL: ",url);
                // Missing form data becomes an empty string, which loadURL treats as a plain GET.
                loadURL(url, (getArguments().getString(ARGS_FORM_DATA)!=null?getArguments().getString(ARGS_FORM_DATA):""));
            }//else

        }//if
    }

    public void loadHTMLContent(String content){
        try {
            // Empty content loads nothing. The content is percent-encoded because loadData with a
            // null encoding decodes percent escapes; URLEncoder writes spaces as '+', so replacing
            // every '+' with a space restores them, while literal plus signs stay encoded as %2B.
            if(!StringUtils.isEmpty(content)){
                content= URLEncoder.encode(content, "utf-8").replaceAll("\\+", " ");
                webView.loadData(content, "text/html; charset=utf-8", null);
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * load urls
     * @param urlToLoad
     * @param postDataString
     */
    public void loadURL(String urlToLoad,String postDataString){
        // An empty URL is ignored, and nothing is loaded.
        if(!StringUtils.isEmpty(urlToLoad)){
            if(StringUtils.isEmpty(postDataString)){
                webView.loadUrl(urlToLoad);
            }else{
                //post the form data if not empty
                byte[] postData = null;
                try {
                    // The form data goes into the POST body as UTF-8 bytes; for example, "a=1&b=2"
                    // is posted as-is to urlToLoad.
                    postData = postDataString.getBytes("utf-8");
                    webView.postUrl(urlToLoad, postData);
                } catch (UnsupportedEncodingException e) {
                    // On encoding failure no load happens, and the stack trace is printed only in
                    // debug mode.
                    if(Settings.isDebugMode()){
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * get/set listener for error on load html/url
     * @return
     */
    public CallbacksListener getListener() {
        return listener;
    }

    public void setListener(CallbacksListener listener) {
        this.listener = listener;
    }


    ///////////////////////////////////////////
    //////////// MODEL
    ///////////////////////////////////////////

    public interface CallbacksListener{
        /**
         * Invoked from the WebViewClient callbacks above on the WebView's thread.
         */
        void onURLError(final String failingUrl,int errorCode, String description);
        void onURLLoad(final String urlStartLoad);
    }
}
