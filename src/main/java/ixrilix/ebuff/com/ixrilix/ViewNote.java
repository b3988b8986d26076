/*
 * Shows one stored note as HTML in a WebView, found by the "id" intent extra, and sets up a share
 * action that carries the note's plain text. onCreate loads the note into the title and content
 * fields. onCreateOptionsMenu later inflates the menu, keeps its ShareActionProvider and installs
 * a WebViewClient. When a page finishes loading, that client turns content into plain text and
 * passes it through GetAsText to shareHandler, which builds the ACTION_SEND intent from it and the
 * title.
 */
package ixrilix.ebuff.com.ixrilix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ixrilix.ebuff.com.ixrilix.data.Note;
import ixrilix.ebuff.com.ixrilix.data.Res;

public class ViewNote extends AppCompatActivity {

    private WebView webView;
    private ShareActionProvider sProvider;
    private String title;
    private String content;
    /**
     * Reads the plain text stored under the bundle key "text" and replaces the provider's share
     * intent with a text/plain ACTION_SEND holding the title and that text. It is created with the
     * activity, so it handles messages on that thread's looper.
     */
    private Handler shareHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String shareTxt = msg.getData().getString("text");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Note Created with NoteIO:\nTitle:"+title+"\nContent:"+shareTxt);
            sProvider.setShareIntent(shareIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_note);
        // A missing id extra, or an id that matches no stored row, ends the activity without
        // showing anything.
        String id = getIntent().getStringExtra("id");
        if(id == null){
            finish();
        } else {
            Res res = new Res(this);
            Note n = res.getNoteById(id);
            if(n==null){
                finish();
            } else {
                // Title and content are kept in fields because the share step reads them later,
                // after the page has loaded.
                webView = findViewById(R.id.view_note);
                title = n.getTitle();
                content = n.getContent();
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                // The stored content is treated as HTML and handed over as it is, so '#' and '%'
                // stay text. The charset is given so non-ASCII text renders.
                webView.loadDataWithBaseURL(null, "<html><body>" + content + "</body></html>", "text/html; charset=utf-8", "utf-8", null);
                setTitle(title);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any exception during menu setup is logged under the "IxriLix" tag, and the method still
        // returns true, so the menu is shown.
        try {
            getMenuInflater().inflate(R.menu.notesviewmenu, menu);
            MenuItem shareItem = menu.findItem(R.id.action_share);
            sProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only http and https links are handed to an external ACTION_VIEW activity and
                    // reported as handled. Any other URL, including null, returns false, so the
                    // WebView loads it itself.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return false;
                    }
                }
                @Override
                public void onPageFinished(WebView webview, String url) {
                    // hand the rendered plain text of the note to the share intent
                    new GetAsText().processToShare(Html.fromHtml(content).toString());
                }
            });
        } catch(Exception e){
            Log.d("IxriLix", e.toString());
        }
        return true;
    }

    /**
     * Wraps the text in a Message so that the share intent is built inside shareHandler rather
     * than in the caller.
     */
    private class GetAsText {

        @JavascriptInterface
        public void processToShare(final String txt){
            Message m = new Message();
            Bundle b = new Bundle();
            b.putString("text", txt);
            m.setData(b);
            shareHandler.sendMessage(m);
        }
    }

}
