package com.ralvavan.playerscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.ralvavan.playerscreen.globalization.AFLocalizedStrings;
import com.ralvavan.playerscreen.screenview.AFPlayerView;
import com.ralvavan.utils.players.PlayerSettings;
import com.ralvavan.xml.screen.AveComic;
import com.ralvavan.xml.screen.AveComicParser;

import java.io.File;

/**
 * Plays a comic made for screens. Extras: "AvePath", the comic folder (holding comicInfo.proj or
 * comicInfo.xml and the page images), and "UserID", the reader.
 */
public class PlayerScreenActivity extends Activity {

    public static final String EXTRA_AVE_PATH = "AvePath";
    public static final String EXTRA_USER_ID = "UserID";

    private static final String TAG = "PlayerScreenActivity";

    private static final String STATE_PAGE_ID = "PlayerPageID";
    private static final String STATE_SCENE_ID = "PlayerSceneID";
    private static final String STATE_FREE_NAVIGATION = "PlayerFreeNavigation";
    private static final String STATE_X = "PlayerX";
    private static final String STATE_Y = "PlayerY";
    private static final String STATE_ZOOM = "PlayerZoom";

    private static final int MENU_PAGES = 1;
    private static final int MENU_SETTINGS = 2;
    private static final int MENU_INSTRUCTIONS = 3;
    private static final int MENU_CLOSE = 4;

    private AFPlayerView _playerView;
    private AFDialogManager _dialogManager;
    private AveComic _comic;
    private boolean _isPaused;
    private boolean _displayMask;
    private boolean _keypadActivated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String comicPath = getIntent().getStringExtra(EXTRA_AVE_PATH);
        AFGlobalConstantsPlayer.userID = getIntent().getStringExtra(EXTRA_USER_ID);
        // the pages of a crypted document are decrypted when read
        AFGlobalConstantsPlayer.isDRMActivated = comicPath != null && new File(comicPath, "trailer.key").exists();

        // the first user of the resources must be an Activity
        AFPlayerRessources.getInstance(this);
        _dialogManager = new AFDialogManager(this);

        try {
            if (comicPath == null) {
                throw new IllegalArgumentException("No " + EXTRA_AVE_PATH + " extra");
            }
            _comic = AveComicParser.parse(comicPath);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read the comic in " + comicPath, e);
            setContentView(new View(this));
            _dialogManager.showErrorComicExist(this, AFLocalizedStrings.getInstance().getString("error_messages_comic"));
            return;
        }
        if (_comic.getTitle() != null) {
            setTitle(_comic.getTitle());
        }

        _playerView = new AFPlayerView(this);
        setContentView(_playerView);

        String pageID = savedInstanceState != null ? savedInstanceState.getString(STATE_PAGE_ID) : null;
        String sceneID = savedInstanceState != null ? savedInstanceState.getString(STATE_SCENE_ID) : null;
        String folder = comicPath.endsWith(File.separator) ? comicPath : comicPath + File.separator;
        _playerView.setComic(_comic, folder, pageID, sceneID);
        applySettings(true);

        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_FREE_NAVIGATION)) {
            _playerView.startFreeNavigation(savedInstanceState.getFloat(STATE_X),
                    savedInstanceState.getFloat(STATE_Y), savedInstanceState.getFloat(STATE_ZOOM));
        } else {
            _playerView.startGuidedNavigation();
        }
        _playerView.requestFocus();
    }

    /**
     * Gives the view the player settings when they changed (or always when forced).
     */
    private void applySettings(boolean force) {
        PlayerSettings settings = PlayerSettings.getInstance(this);
        if (force || settings.isDisplayMask() != _displayMask) {
            _displayMask = settings.isDisplayMask();
            _playerView.setDisplayMask(_displayMask);
            _playerView.invalidate();
        }
        if (force || settings.isKeypadActivated() != _keypadActivated) {
            _keypadActivated = settings.isKeypadActivated();
            _playerView.setTrackballActivate(_keypadActivated);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // back from the settings dialog
        if (hasFocus && _playerView != null) {
            applySettings(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        _isPaused = true;
        if (_playerView != null) {
            _playerView.releaseMemoryPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_isPaused && _playerView != null) {
            _playerView.loadPageIfReleased();
        }
        _isPaused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_playerView != null && _playerView.isPlayerReady()) {
            outState.putString(STATE_PAGE_ID, _playerView.getCurrentPageID());
            outState.putString(STATE_SCENE_ID, _playerView.getCurrentSceneID());
            outState.putBoolean(STATE_FREE_NAVIGATION, _playerView.isModeFreeNavigation());
            if (_playerView.isModeFreeNavigation()) {
                outState.putFloat(STATE_X, _playerView.getXInFreeNavigation());
                outState.putFloat(STATE_Y, _playerView.getYInFreeNavigation());
                outState.putFloat(STATE_ZOOM, _playerView.getZoomInFreeNavigation());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (_playerView == null) {
            return false;
        }
        AFPlayerRessources ressources = AFPlayerRessources.getInstance(this);
        AFLocalizedStrings strings = AFLocalizedStrings.getInstance();
        menu.add(Menu.NONE, MENU_PAGES, 1, strings.getString("menu_pages")).setIcon(ressources.ic_menu_pages);
        menu.add(Menu.NONE, MENU_SETTINGS, 2, strings.getString("menu_settings")).setIcon(ressources.ic_menu_settings);
        menu.add(Menu.NONE, MENU_INSTRUCTIONS, 3, strings.getString("menu_instructions")).setIcon(ressources.ic_menu_instructions);
        menu.add(Menu.NONE, MENU_CLOSE, 4, strings.getString("menu_close")).setIcon(ressources.ic_menu_backplayer);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PAGES:
                showPagesDialog();
                return true;
            case MENU_SETTINGS:
                _dialogManager.showSettingDialog();
                return true;
            case MENU_INSTRUCTIONS:
                _dialogManager.showInstructionsDialog();
                return true;
            case MENU_CLOSE:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lists the pages; choosing one shows its first scene.
     */
    private void showPagesDialog() {
        AFLocalizedStrings strings = AFLocalizedStrings.getInstance();
        String[] names = new String[_comic.getPageCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.format(strings.getString("page_number"), i + 1);
        }
        int current = _comic.indexOfPage(_playerView.getCurrentPageID());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(AFPlayerRessources.getInstance(this).ic_menu_pages);
        builder.setTitle(strings.getString("dialog_pages_title"));
        builder.setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // not while the first page or a page change is loading
                if (_playerView.isGestureAllowed() && which != _comic.indexOfPage(_playerView.getCurrentPageID())) {
                    _playerView.setPositionInComic(_comic.getPageAt(which).getPageID(), null);
                }
            }
        });
        builder.show();
    }
}
