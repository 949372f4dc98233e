/*
 * Shows a web page in a WebView. onCreate takes the address from the "url" argument when present,
 * falling back to a built-in default, and onCreateView inflates the layout and loads that address.
 */
package app.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavofen.nextenergy.R;

/**
 * This fragment will open a WebView.
 */
public class WebViewFragment extends BaseFlowFragment {

    String url = "https://www.vendor.example/";

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle param = getArguments();
        if (param != null) {
            String u = param.getString("url", null);
            if (u != null)
                url = u;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_flow_web_view, container, false);

        WebView webView = view.findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        return view;
    }

}
