/*
 * Builds a dialog that lists the saved scores of one content, shows the new score and asks for a
 * name. When the positive button is pressed, the new entry joins the loaded list, which is sorted
 * and saved back as a JSON array of at most ten entries. Closing the dialog in any way sends the
 * one reply to the web element, whether or not a score was saved.
 */
package com.ralvavan.dp.reader.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * High-score table of a game shown in a web element. It shows the best scores saved on the
 * device for that content and asks the player's name to save the new score. Whatever the player
 * does, the web page is then told through {@link LEWebView#sendDidSaveScore()}.
 */
public class Scoreboard {

    /**
     * Shared preferences file holding one JSON array string per content id.
     */
    private static final String PREFERENCES_NAME = "afdpreader_scoreboards";
    /**
     * Only the ten best entries are written. With ten saved scores and a new one lower than all of
     * them, the new score is dropped at save time.
     */
    private static final int MAX_SCORES = 10;

    private final Context _context;
    private final String _contentId;
    private final LEWebView _webView;
    private final long _score;
    /**
     * Keeps sendDidSaveScore to a single call per scoreboard.
     */
    private boolean _isReplySent;

    public Scoreboard(Context context, String contentId, LEWebView webView, long score) {
        _context = context;
        _contentId = contentId;
        _webView = webView;
        _score = score;
    }

    public void show() {
        // Final so that the positive button can append to the same list that was shown.
        final List<Entry> scores = loadScores();
        // 16 dp in pixels; at a density of 2.0 this gives 32 px.
        int padding = (int) (16 * _context.getResources().getDisplayMetrics().density);

        LinearLayout content = new LinearLayout(_context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < scores.size(); i++) {
            TextView line = new TextView(_context);
            // Ranks start at 1, as in "1. name  score".
            line.setText((i + 1) + ". " + scores.get(i).name + "  " + scores.get(i).score);
            content.addView(line);
        }
        TextView yourScore = new TextView(_context);
        yourScore.setText(String.valueOf(_score));
        yourScore.setPadding(0, padding, 0, 0);
        content.addView(yourScore);
        final EditText nameField = new EditText(_context);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameField.setSingleLine(true);
        nameField.setHint(R.string.afdpreaderengine_name_request);
        nameField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(nameField);

        AlertDialog dialog = new AlertDialog.Builder(_context)
                .setTitle(R.string.afdpreaderengine_scores)
                .setView(content)
                .setPositiveButton(R.string.afdpreaderengine_submit_score, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameField.getText().toString().trim();
                        // An empty or whitespace-only name is stored as "-".
                        scores.add(new Entry(name.length() > 0 ? name : "-", _score));
                        saveScores(scores);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Runs after either button and after any other dismissal, so the reply does not depend on
        // saving.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sendReply();
            }
        });
        dialog.show();
    }

    private void sendReply() {
        // Guards against a second dismissal sending the reply again.
        if (!_isReplySent) {
            _isReplySent = true;
            _webView.sendDidSaveScore();
        }
    }

    private SharedPreferences getPreferences() {
        return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saved scores of the content, best first.
     */
    private List<Entry> loadScores() {
        List<Entry> scores = new ArrayList<Entry>();
        // The key is the content id as text. A null id becomes the key "null" through
        // String.valueOf.
        String saved = getPreferences().getString(String.valueOf(_contentId), null);
        if (saved != null) {
            try {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Missing fields become "" and 0 through the opt getters.
                    scores.add(new Entry(item.optString("name"), item.optLong("score")));
                }
            } catch (JSONException e) {
                // Malformed saved data gives an empty table, and entries parsed before the error
                // are dropped. The next save overwrites the stored value.
                scores.clear();
            }
        }
        // Sorted so that the dialog lists the best score first.
        sort(scores);
        return scores;
    }

    private void saveScores(List<Entry> scores) {
        // Sorts before truncating so that the ten kept entries are the highest.
        sort(scores);
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < scores.size() && i < MAX_SCORES; i++) {
                JSONObject item = new JSONObject();
                item.put("name", scores.get(i).name);
                item.put("score", scores.get(i).score);
                array.put(item);
            }
        } catch (JSONException e) {
            // If building the JSON fails, nothing is written and the stored scores stay as they
            // were.
            return;
        }
        // apply() commits in memory at once and writes to disk in the background.
        getPreferences().edit().putString(String.valueOf(_contentId), array.toString()).apply();
    }

    private static void sort(List<Entry> scores) {
        Collections.sort(scores, new Comparator<Entry>() {
            @Override
            public int compare(Entry first, Entry second) {
                // The arguments are swapped, so the order is descending. Collections.sort is
                // stable, so a new score equal to an old one goes after it; at the tenth place
                // that new score is the one dropped.
                return Long.compare(second.score, first.score);
            }
        });
    }

    private static class Entry {
        final String name;
        final long score;

        Entry(String name, long score) {
            this.name = name;
            this.score = score;
        }
    }
}
