/*
 * A HurlStack whose connections accept a server name only when the platform's default hostname
 * check passes. For https URLs, the name must also appear in one of URLList's server, new-API
 * server or web server values.
 */
package com.daltetra.trmedit.comm.network;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

 class HttpsStack extends HurlStack {

    public HttpsStack() {
        super();
    }

    public HttpsStack(UrlRewriter urlRewriter) {
        super(urlRewriter);
    }

    public HttpsStack(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // The cast requires url.openConnection to return an HttpsURLConnection, so only HTTPS URLs
        // are expected here.
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
        // Accept only hosts belonging to the known servers
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // For example, a host that passes the default check but is absent from all three URLList
        // values is rejected, and the handshake fails.
        HostnameVerifier verifier = (hostname, session) ->  defaultVerifier.verify(hostname, session) && (!url.getProtocol().equals("https") || URLList.getServer().contains(hostname) || URLList.getServerNewApi().contains(hostname) || URLList.getServerWeb().contains(hostname));
        httpsURLConnection.setHostnameVerifier(verifier);
        return httpsURLConnection;
    }

}
