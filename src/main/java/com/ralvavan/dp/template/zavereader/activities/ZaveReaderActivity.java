/*
 * Shows a full-screen progress view while a ZaveReaderController prepares a document, then hands
 * the result to a reader. onCreate builds the view and gives it, with this activity as listener,
 * to the controller. The lifecycle callbacks pass resource binding and broadcast registration to
 * the controller. When the controller reports completed data, a ReaderFactory is started with the
 * integrity info. Its callbacks launch the reader intent or show an error dialog.
 */
package com.ralvavan.dp.template.zavereader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.template.zavereader.ZaveReaderController;
import com.ralvavan.dp.template.zavereader.widget.ProgressionTaskView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.zave.ZaveDownloadManager;

public class ZaveReaderActivity extends Activity implements ZaveReaderController.AVEDataListener, IReaderFactory.EventsListener<Intent>
{
    private ProgressionTaskView _zaveReaderLayout;

    /**
     * Created in onCreate and used by every later lifecycle callback, which therefore rely on
     * onCreate having run first.
     */
    private ZaveReaderController _zaveReaderController;

    /**
     * buildUI must run before the controller is built, because the controller receives
     * _zaveReaderLayout and would otherwise get null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On construit notre GUI
        buildUI();

        // On initialise notre ZaveReaderController
        _zaveReaderController = new ZaveReaderController(_zaveReaderLayout, this);
    }
    
    protected void buildUI()
    {
        _zaveReaderLayout = new ProgressionTaskView(this);
        _zaveReaderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(_zaveReaderLayout);
    }
    
    @Override
    protected void onStart()
    {
        // Binding happens before super.onStart and unbinding after super.onStop, so the controller
        // holds resources only while the activity is started.
        _zaveReaderController.bindAllResources();
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        _zaveReaderController.unbindAllResources();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        _zaveReaderController.unregisterBroadcasts();
    }

    @Override
    protected void onResume()
    {
        // Registered here and unregistered in onPause, so broadcasts reach the controller only
        // while this activity is resumed.
        _zaveReaderController.registerBroadcasts();

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The download manager is shared, so the controller of this screen stops listening to it.
        ZaveDownloadManager.getInstance(this).removeListener(_zaveReaderController);
    }

    protected void startReaderActivity(String aveDocumentPath, String issueID, String androidHash)
    {
        // Once finish() has been called, for example through onActivityFinish, no reader is
        // opened.
        if (!isFinishing())
        {
            // On récupére l'instance de ReaderFactory
            IReaderFactory readerFactory = new ReaderFactory(ZaveReaderActivity.this, aveDocumentPath);

            // On spécifie nos informations d'intégrité
            readerFactory.putExtraIntegrityInfo(androidHash, issueID);

            // On commence l'ouverture du ReaderEngine 
            readerFactory.start(this);

            // The fade replaces the default transition, and finish() closes this progress screen
            // once the reader has been requested.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * Called by ZaveReaderController when the AVE data is ready
     * */
    @Override
    public void onCompletedAVEData(String path, String issueID, String androidHash)
    {
        startReaderActivity(path, issueID, androidHash);
    }

    /**
     * Called by ZaveReaderController to close the activity
     * */
    @Override
    public void onActivityFinish()
    {
        // Calling finish() here also turns any later startReaderActivity call into a no-op through
        // its isFinishing check.
        finish();
    }
    
    /** {@link IReaderFactory.EventsListener} **/
    
    @Override
    public void onDocTypeDetermined(Intent intent)
    {
        // Only a component whose short class name equals that exact string is retargeted to
        // ReaderPrivateActivity. setClass changes just the component, so the extras stay on the
        // intent, and any other component is started unchanged.
        if (intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity"))
            intent.setClass(this, ReaderPrivateActivity.class);

        startActivity(intent);
    }
    
    @Override
    public void onDocTypeDeterminationException(Exception e)
    {
        // The exception message is inserted into the localized error text. Nothing here finishes
        // the activity, so the progress screen stays behind the dialog.
        String exceptionMessage = String.format(getString(R.string.afdpreader_fatal_error_cant_find_reader), e.getMessage());
        DialogUtils.showSimpleDialog(this, -1, getString(com.grupoasis.cevaturquia.R.string.afdpreaderengine_dialog_title_error), exceptionMessage, null);
        e.printStackTrace();
    }
}
