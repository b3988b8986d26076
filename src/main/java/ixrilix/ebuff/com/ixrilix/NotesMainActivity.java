/*
 * Shows the saved notes in a grid and lets the user open, delete, extend or sync them, and offers
 * a newer app version when the server reports one. refreshList reloads the id-to-title map from
 * Res into a new NoteGrid adapter; it runs on create, on every resume and after a delete or sync,
 * and the tap, long-press and dialog handlers map grid positions back to note ids through that
 * adapter. Sync starts from a menu item: a successful Google sign-in hands its id token to
 * SynchronizeTask, which uploads the local notes, pages the server's notes back down and merges
 * them into Res by title. At creation a background thread asks the server for its version and
 * posts the answer to messageHandler, which raises the download dialog on the main thread.
 */
package ixrilix.ebuff.com.ixrilix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import ixrilix.ebuff.com.ixrilix.data.Note;
import ixrilix.ebuff.com.ixrilix.data.Res;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesMainActivity extends AppCompatActivity  implements GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemLongClickListener {

    /**
     * App version compared with the number the server reports in updateCheck; only a larger server
     * number triggers the download offer.
     */
    public static final int VERSION=4;

    private GridView noteGrid;
    /**
     * Note id to title, as last loaded by refreshList; the keys pick the notes to upload and the
     * values decide between insert and update when synced notes come back.
     */
    private HashMap<String, String> titles;
    /**
     * Rebuilt on each refreshList; every position-to-id lookup in this activity goes through it.
     */
    private NoteGrid nAdapter;
    public static final String APP_ID="ixrilix.ebuff.com.ixrilix";

    //Sync
    private GoogleApiClient mGoogleApiClient;

    /**
     * The sync and update server's address: the system property noteio.server, so that runs and
     * tests can point the app at another server.
     */
    private static String server() {
        return System.getProperty("noteio.server", "https://www.noteserver.example/noteio/");
    }

    private String idToken;
    /**
     * Progress dialog of the running sync; it is dismissed when the sync finishes or the activity
     * is destroyed.
     */
    private ProgressDialog pDialog;

    /**
     * Both dialogs are dismissed before the activity goes, so no window stays attached to a
     * destroyed activity; either may be null if it was never shown.
     */
    @Override
    protected void onDestroy() {
        //Remove Dialog
        if(pDialog!=null)
        {
            if(pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
        if(dialog!=null)
        {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        super.onDestroy();
    }

    //Show the instructions only on first launch
    private void showInstructions()
    {
        FileInputStream ip;
        // The marker file .InstDisp records that the instructions were shown: only when opening it
        // fails with FileNotFoundException is the file written with "1" and ShowInstructions
        // started, so later launches skip it. Any other IOException, while opening or while
        // writing, is ignored and the instructions are not shown.
        try {
            ip = openFileInput(".InstDisp");
            ip.close();
        }catch(FileNotFoundException fne) {
            PrintWriter pw;
            try {
                pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(openFileOutput(".InstDisp", MODE_PRIVATE))));
                pw.println("1");
                pw.close();
                startActivity(new Intent(this, ShowInstructions.class));
            } catch(IOException ioe)
            {

            }
        }
        catch(IOException ioe) {

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notesmain);
        // ShowInstructions opens on top of this activity, which still finishes its own setup
        // below.
        showInstructions();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fab = findViewById(R.id.fab);

        //Add Note Button
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddNoteActivity();
            }
        });

        // One state spec with one colour, used as the button's background tint.
        int[][] states=new int[][]{new int[]{0}};
        int[] colours=new int[]{Color.parseColor("#F9BF3B")};

        //Set Colours of Button
        final ColorStateList cls=new ColorStateList(states,colours);
        fab.setBackgroundTintList(cls);

        //Setup Grid
        noteGrid=findViewById(R.id.gridView2);

        // A tap opens ViewNote with the id of the note at that grid position.
        noteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String id1=nAdapter.getIdAtPos(position);
                Intent viewIntent=new Intent(NotesMainActivity.this,ViewNote.class);
                viewIntent.putExtra("id",id1);
                startActivity(viewIntent);
            }
        });

        // Asks Google sign-in for the email and an id token; the token is what SynchronizeTask
        // sends to the server as t.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        // Loads titles and nAdapter, which the tap and long-press handlers read; onResume runs
        // this again.
        refreshList();
        noteGrid.setOnItemLongClickListener(this);

        //Version Check
        new Thread(updateCheck).start();
    }


    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d("IxriLix","OptMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notesmainmenu, menu);
        return true;
    }

    /**
     * Sync starts sign-in; Rate Us opens the store app and falls back to the store web page when
     * no app handles the market link. Every item is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId())
        {
            case R.id.sync:
                signIn();
                break;
            case R.id.rateUs:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_ID)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+APP_ID)));
                }
                break;
        }
        return true;
    }

    /**
     * Launches the Google sign-in screen; request code 9001 routes the answer to onActivityResult.
     */
    private void signIn()
    {
        Intent sIIntent=Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(sIIntent,9001);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the id token is kept in idToken and passed to a new SynchronizeTask; a failed
        // or cancelled sign-in only shows a toast.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess())
            {
                GoogleSignInAccount acct = result.getSignInAccount();
                idToken=acct.getIdToken();
                new SynchronizeTask().execute(idToken);

            }
            else
            {
                Toast.makeText(this,"Sign In Cancelled",Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onConnectionFailed(ConnectionResult result)
    {
        Toast.makeText(this,"Could'nt Connect for Sign In",Toast.LENGTH_SHORT).show();
    }
    /**
     * Note store, recreated by each refreshList.
     */
    private Res res;
    /**
     * The version-offer dialog, kept so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        // The long-pressed position and its title go into fields because the delete confirmation
        // and the add dialog read them later, after this method has returned.
        selectedItem=pos;
        selectedTitle=titles.get(nAdapter.getIdAtPos(pos));
        AlertDialog.Builder dlgB=new AlertDialog.Builder(this);
        // Choice 0 is Delete; 1 to 4 open createTypeDialog with the label and its index, which
        // picks the HTML to append.
        dlgB.setTitle("Options").setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int pos)
            {
                switch(pos) {
                    case 0:
                        AlertDialog dialog=showDeleteConfirmationDialog();
                        dialog.show();

                        break;
                    default:
                        createTypeDialog(choices[pos], pos);
                }
            }
        });
        AlertDialog d=dlgB.create();
        d.show();
        return true;
    }

    private String selectedTitle;
    /**
     * Builds but does not show the dialog; the caller shows it. Delete removes the note at
     * selectedItem through Res and reloads the grid, and Cancel does nothing.
     */
    private AlertDialog showDeleteConfirmationDialog()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete \""+selectedTitle+"\"?")
        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        res.deleteNoteWithId(nAdapter.getIdAtPos(selectedItem));
                        refreshList();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return builder.create();
    }

    private void startAddNoteActivity()
    {
        Intent intent=new Intent(this,AddNotes.class);
        startActivity(intent);
    }
    private FloatingActionButton fab;

    /**
     * Creates a fresh Res and adapter each time rather than updating the old ones. An empty map
     * puts the defbk drawable behind the grid; otherwise the background is cleared.
     */
    private void refreshList()
    {
        res=new Res(this);
        titles=res.getAllNoteTitles();
        int titlesSize=titles.keySet().size();
        if(titlesSize==0) {
            noteGrid.setBackgroundResource(R.drawable.defbk);
        } else {
            noteGrid.setBackground(null);
        }
        nAdapter=new NoteGrid(this,titles);
        noteGrid.setAdapter(nAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    //Sync Task
    private class SynchronizeTask extends AsyncTask<String,Void,ArrayList<Note>> {

        /**
         * Snapshot of the local notes, filled on the main thread in onPreExecute before
         * doInBackground reads it.
         */
        private ArrayList<Note> notes;

        private String aUrl=server()+"addnote.php";
        private String fUrl=server()+"fetchnotes.php";
        private String rUrl=server()+"report.php";

        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground: it gathers a Note for each id in
            // titles and shows a non-cancellable progress dialog. Any exception is only logged, so
            // the upload may go ahead with fewer notes or without the dialog.
            try {
                notes = new ArrayList<>();
                Set<String> ids = titles.keySet();
                for (String id : ids) {
                    notes.add(res.getNoteById(id));
                }

                pDialog = new ProgressDialog(NotesMainActivity.this, 0);
                pDialog.setMessage("Please Wait");
                pDialog.setTitle("Transferring Notes");
                pDialog.setCancelable(false);
                pDialog.show();
            } catch(Exception e)
            {
                Log.d("IxriLix", e.toString());
            }
        }

        /**
         * Buffered writer over the connection's output stream; the caller must flush it before
         * reading the response.
         */
        private PrintWriter printStream(OutputStream output)
        {
            return new PrintWriter(new BufferedWriter(new OutputStreamWriter(output)));
        }

        protected ArrayList<Note> doInBackground(String ... params)
        {
            // Without a token argument the task returns null, which onPostExecute reports as an
            // error.
            if(params.length==0)
            {
                return null;
            }
            else
            {
                String token=params[0];
                try
                {
                    // Titles and contents go into two parallel lists, so index i of each belongs
                    // to the same note; this local titles hides the activity's map.
                    ArrayList<String> titles=new ArrayList<>();
                    ArrayList<String> contents=new ArrayList<>();
                    int i;
                    Note nt;
                    for(i=0;i<notes.size();i++)
                    {
                        nt=notes.get(i);
                        titles.add(nt.getTitle());
                        contents.add(nt.getContent());
                    }

                    JSONArray titlesJson=new JSONArray(titles);
                    JSONArray contentsJson=new JSONArray(contents);
                    // Each array is sent as JSON text, URL-encoded as UTF-8 to fit the form body;
                    // the token goes into the body unencoded.
                    String ttlsEnc=URLEncoder.encode(titlesJson.toString(),"UTF-8");
                    String cnttEnc=URLEncoder.encode(contentsJson.toString(),"UTF-8");

                    Log.d("IxriLix",titles.toString());
                    Log.d("IxriLix",contents.toString());

                    String sData="device_type=Android_App&t="+token+"&title="+ttlsEnc+"&content="+cnttEnc;

                    URL addU=new URL(aUrl);
                    HttpURLConnection addCon=(HttpURLConnection) addU.openConnection();
                    addCon.setRequestMethod("POST");
                    addCon.setDoOutput(true);
                    addCon.setDoInput(true);
                    addCon.setRequestProperty("charset", "utf-8");
                    addCon.setRequestProperty("Content-Length", ""+sData.length());
                    addCon.setUseCaches(false);
                    addCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    Log.d("IxriLix","Connected");

                    PrintWriter pw=printStream(addCon.getOutputStream());
                    pw.print(sData);
                    pw.flush();

                    Log.d("IxriLix","Data Sent");

                    String rresp;
                    JSONObject resp;
                    String completed;

                    try
                    {
                        // The upload counts as done only if the reply is JSON whose completed
                        // field is the string "1"; a read or parse failure, or any other value,
                        // ends the task with null before anything is fetched.
                        rresp=getContentFrom(addCon.getInputStream());
                        if(rresp==null)
                        {
                            return null;
                        }
                        Log.d("IxriLix", "Response:" + rresp);
                        resp = new JSONObject(rresp);
                        completed = (String) resp.get("completed");
                    }
                    catch (IOException ioe)
                    {
                        Log.d("IxriLix","1::"+ioe.toString()+ioe.getMessage());
                        return null;
                    }
                    catch (JSONException jsonE)
                    {
                        Log.d("IxriLix","2:"+jsonE.getMessage());
                        return null;
                    }
                    catch(Exception e)
                    {
                        Log.d("IxriLix","3:"+e.toString());
                        return null;
                    }

                    if (completed == null || !completed.equals("1"))
                    {
                        return null;
                    }

                    pw.close();

                    // The first page asks for up to 20 notes with no starting id.
                    URL fUrlD = new URL(fUrl + "?device_type=Android_App&limit=20&t=" + token);

                    HttpURLConnection fuCon = (HttpURLConnection) fUrlD.openConnection();

                    JSONObject resp1 = new JSONObject(getContentFrom(fuCon.getInputStream()));

                    Log.d("IxriLix","FetchResp:"+resp1.toString());

                    ArrayList<Note> resultNotes = new ArrayList<>();

                    int min = 0;
                    // Fetch pages of 20 notes, each time asking for notes older than the smallest id seen
                    while (resp1 != null && resp1.get("success") != null && resp1.get("success").equals("1")) {
                        Log.d("IxriLix","FetchResp:"+resp1.toString());
                        // min restarts at Integer.MAX_VALUE on each page and ends as the smallest
                        // noteId in it; for a page with ids 57 down to 38 the next request sends
                        // last=37.
                        min = Integer.MAX_VALUE;

                        if (resp1.get("notes") != null) {
                            JSONArray nts = (JSONArray) resp1.get("notes");
                            for (int ii = 0; ii < nts.length(); ii++) {
                                JSONObject eachNote = (JSONObject) nts.get(ii);
                                // A null entry or a JSON null title stops reading this page,
                                // keeping the notes already read from it. A key that is absent
                                // altogether makes get throw JSONException, which ends the whole
                                // task with null.
                                if ((eachNote == null) || eachNote.get("title") == null || eachNote.get("content") == null || eachNote.isNull("title")) {
                                    break;
                                } else {
                                    String title = (String) eachNote.get("title");
                                    nt = new Note(title);
                                    // A JSON null content becomes an empty string.
                                    if (eachNote.isNull("content")) {
                                        nt.setContent("");
                                    } else {
                                        nt.setContent((String) eachNote.get("content"));
                                    }

                                    // noteId must be a JSON integer; it only serves to find the
                                    // page's smallest id and is not stored on the Note.
                                    int id = (Integer) eachNote.get("noteId");
                                    if (id < min) {
                                        min = id;
                                    }
                                    resultNotes.add(nt);
                                }
                            }
                        }
                        // A page without a usable note leaves no id to page from, so fetching ends.
                        if (min == Integer.MAX_VALUE) {
                            break;
                        }

                        URL fUrlNew = new URL(fUrl + "?t=" + token + "&limit=20&last=" + (min - 1));

                        HttpURLConnection fUconNew = (HttpURLConnection) fUrlNew.openConnection();

                        resp1 = new JSONObject(getContentFrom(fUconNew.getInputStream()));
                    }

                    // After fetching, report.php is called; the fetched notes are returned only if
                    // its success field is the number 1, otherwise the task ends with null and
                    // nothing is merged.
                    URL rUrlnew = new URL(rUrl + "?device_type=Android_App&t=" + token);

                    HttpURLConnection rIncon = (HttpURLConnection) rUrlnew.openConnection();

                    String rCnttS = getContentFrom(rIncon.getInputStream());

                    Log.d("IxriLix","rCntt"+rCnttS);

                    JSONObject rCntt = new JSONObject(rCnttS);

                    // Here success is cast to int, while the fetch loop compares success with the
                    // string "1".
                    ArrayList<Note> result = null;
                    if (rCntt.get("success") != null && ((int) rCntt.get("success") == 1)) {
                        result = resultNotes;
                    }

                    Log.d("IxriLix","Result:"+result);
                    return result;
                }
                catch(IOException ioe)
                {
                    Log.d("IxriLix","1::"+ioe.toString()+ioe.getMessage());
                }
                catch(JSONException jsonE)
                {
                    Log.d("IxriLix","2:"+jsonE.getMessage());
                }
                catch(Exception e)
                {
                    Log.d("IxriLix","3:"+e.toString());
                }
                return null;
            }
        }
        protected void onProgressUpdate(Void ... params)
        {

        }

        protected void onPostExecute(ArrayList<Note> result)
        {
            // Skips all UI work once the activity is destroyed, since onDestroy has already
            // dismissed the dialog.
            if(!isDestroyed()) {
                // A null result covers every failure in doInBackground as well as a refused
                // report, so one message serves them all.
                if (result == null) {
                    Toast.makeText(NotesMainActivity.this, "Either no notes found or Error on Connecting", Toast.LENGTH_SHORT).show();
                    if (pDialog != null) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                } else {
                    String msg = "Transferred";
                    int ct = 0;
                    // Merge by title: a fetched note whose title matches no local title is
                    // inserted, otherwise the local note with that title gets the fetched content.
                    // titles is not updated inside this loop, so two fetched notes with the same
                    // new title are both inserted.
                    for (Note n : result) {
                        if (!titles.containsValue(n.getTitle())) {
                            res.insertNote(n);
                        } else {
                            res.updateNote(n.getTitle(), n.getContent());
                        }
                        ct++;
                    }
                    // ct counts every fetched note, so it is zero only when the server returned
                    // none.
                    if (ct == 0) {
                        msg = "No Notes found in the server. Please use the NIP feature in Chrome Extension";
                    }
                    pDialog.dismiss();
                    Toast.makeText(NotesMainActivity.this, msg, Toast.LENGTH_LONG).show();
                    // Reloads the grid so inserted and updated notes show.
                    refreshList();
                }
            }
        }
    }
    //New Options
    private int selectedItem=0;
    /**
     * Labels of the long-press menu; their indexes are the cases in onItemLongClick and
     * createTypeDialog.
     */
    private String[] choices={"Delete","Add Heading","Add Sub-Heading","Add Content","Add Link"};
    /**
     * Which add action the open input dialog performs, set by createTypeDialog and read in its Add
     * handler.
     */
    private int typePos=0;

    /**
     * Created with the activity, so it runs on the main thread and can show dialogs for the
     * update-check thread. A version message carries the store id of the new app under
     * downloadFrom; any other message shows its msg string as a toast.
     */
    private Handler messageHandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data=msg.getData();
            if(data.getBoolean("version"))
            {
                downloadAppId=data.getString("downloadFrom");
                // An activity that is already destroyed has no window to show the offer in.
                if(downloadAppId!=null && !isDestroyed())
                {
                    AlertDialog.Builder builder=new AlertDialog.Builder(NotesMainActivity.this);
                    // Not cancellable, so only Download or Cancel closes it; Download opens the
                    // store app or, if none handles the market link, the store web page.
                    builder.setCancelable(false).setMessage("A New Version Of NoteIO is available.").setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intt;
                                    try {
                                        intt = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + downloadAppId));
                                        startActivity(intt);
                                    } catch (ActivityNotFoundException anfe) {
                                        intt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + downloadAppId));
                                        startActivity(intt);
                                    }

                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    // Kept in the field so onDestroy can dismiss it.
                    dialog=builder.create();
                    dialog.show();
                }
            }
            else
            {
                String msg1=data.getString("msg");
                if(msg!=null)
                    Toast.makeText(NotesMainActivity.this,msg1,Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Store id from the latest version message, read when Download is pressed.
     */
    private String downloadAppId;
    private Runnable updateCheck=new Runnable() {

        @Override
        public void run() {
            // version arrives as a string and is parsed; for example "5" is above VERSION 4, so
            // the url field is sent to messageHandler. A failed request or bad JSON, including a
            // missing version key, is swallowed and nothing is shown.
            try{
                URL url=new URL(server()+"information_android.php");
                HttpURLConnection con=(HttpURLConnection) url.openConnection();
                String response= getContentFrom(con.getInputStream());
                JSONObject data=new JSONObject(response);
                Message msg;
                if(data.get("version")!=null) {
                    int ver = Integer.parseInt((String) data.get("version"));
                    if(ver>VERSION) {
                        msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("version", true);
                        bundle.putString("downloadFrom", (String) data.get("url"));
                        msg.setData(bundle);
                        messageHandler.sendMessage(msg);
                    }
                }

            } catch(IOException ioe)
            {
            }
            catch (JSONException jsne)
            {
            }
        }
    };

    /**
     * Reads the whole stream in 1024-byte chunks and decodes all of it at once as UTF-8, so a
     * character split between chunks stays whole. It stops when read returns 0 or -1 and then
     * closes the stream. An empty body gives "", not null.
     */
    private static String getContentFrom(InputStream input) throws IOException
    {
        ByteArrayOutputStream content=new ByteArrayOutputStream();
        int read=0;
        byte[] buff=new byte[1024];
        do{
            read=input.read(buff,0,buff.length);
            if(read>0)
            {
                content.write(buff,0, read);
            }
        }while(read>0);
        input.close();
        return content.toString("UTF-8");
    }
    /**
     * The text field of the dialog opened by createTypeDialog.
     */
    private EditText noteInput;

    /**
     * Opens an input dialog titled with the chosen label; Add appends the typed text, as HTML, to
     * the content of the note at selectedItem and saves it under that note's title. Newlines
     * become <br/>, so "a", newline, "b" under Add Sub-Heading appends <h3>a<br/>b</h3>; Add Link
     * appends a line break and an anchor whose address and text are both the input.
     */
    public void createTypeDialog(String type, int pos)
    {
        typePos=pos;
        noteInput=new EditText(this);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setView(noteInput).setTitle(type).setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String id=nAdapter.getIdAtPos(selectedItem);
                Note nt=res.getNoteById(id);
                String oContent=nt.getContent();
                String cntt=noteInput.getText().toString().replace("\n","<br/>");
                // typePos 1 is h1, 2 is h3, 3 is a paragraph, 4 is a link; any other value saves
                // the content unchanged.
                switch(typePos)
                {
                    case 1:
                        oContent=oContent+"<h1>"+cntt+"</h1>";
                        break;
                    case 2:
                        oContent=oContent+"<h3>"+cntt+"</h3>";
                        break;
                    case 3:
                        oContent=oContent+"<p>"+cntt+"</p>";
                        break;
                    case 4:
                        oContent=oContent+"<br/><a href='"+cntt+"'>"+cntt+"</a>";
                }
                Log.d("IxriLix",oContent);
                res.updateNote(nt.getTitle(),oContent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog d=builder.create();
        d.show();
    }

}
