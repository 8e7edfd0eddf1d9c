/*
 * Builds and shows the player's three dialogs (settings, instructions and an error message)
 * entirely in code, with localized strings from AFLocalizedStrings and icons and images from the
 * AFPlayerRessources singleton. The constructor keeps the context and the PlayerSettings instance
 * that the methods share. The settings dialog reads its two check boxes from that instance and
 * writes each change back through its setters, saving on OK. Each show method builds a fresh
 * builder and view tree on every call, so no view is reused between showings. The error dialog's
 * OK button also finishes the Activity the caller passes in.
 */
package com.ralvavan.playerscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.playerscreen.globalization.AFLocalizedStrings;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.players.PlayerSettings;

public class AFDialogManager
{
    /**
     * Context for every builder and view. If AFPlayerRessources has not been created yet, its
     * loader casts this same context to Activity, so it must be one in that case.
     */
    private Context        _context;
    /**
     * Dialog objects kept in fields so the button handlers, which run later, can reach them; each
     * is replaced every time its show method runs.
     */
    private AlertDialog    _settingsDial;
    private AlertDialog    _instructionsDial;
    private AlertDialog    _errorDial;

    /**
     * Settings store obtained once in the constructor; the settings dialog both reads its initial
     * values from it and writes toggles back to it.
     */
    private PlayerSettings _playerSettings;

    public AFDialogManager(Context c)
    {
        _context = c;
        _playerSettings = PlayerSettings.getInstance(c);
    }

    /**
     * Shows a two-row table of labelled check boxes for the mask and keypad options. Toggles reach
     * PlayerSettings at once through its setters, but save() is only called from the OK handler,
     * so cancelling the dialog leaves the toggled values unsaved.
     */
    public void showSettingDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setCancelable(true);
        builder.setIcon(AFPlayerRessources.getInstance(_context).ic_dialog_settings);
        builder.setTitle(AFLocalizedStrings.getInstance().getString("dialog_settings_title"));

        TableLayout layoutSettingsDialog = new TableLayout(_context);
        layoutSettingsDialog.setOrientation(LinearLayout.VERTICAL);
        layoutSettingsDialog.setGravity(Gravity.CENTER);
        // Padding around the whole table, from 10 dips passed through Pixels.convertDipsToPixels.
        final int padding = Pixels.convertDipsToPixels(_context, 10);
        layoutSettingsDialog.setPadding(padding, padding, padding, padding);
        layoutSettingsDialog.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)));

        // layoutSettingsMask
        TableRow tableRow1 = new TableRow(_context);
        tableRow1.setOrientation(TableRow.HORIZONTAL);
        int tmpPadding = Pixels.convertDipsToPixels(_context, 10);
        tableRow1.setPadding(tmpPadding, 0, tmpPadding, 0);
        // Each row fills the table's width, so the weighted label can take all the space left over
        // by the check box.
        tableRow1.setLayoutParams((new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)));

        TextView textViewMaskTitle = new TextView(_context);
        textViewMaskTitle.setText(AFLocalizedStrings.getInstance().getString("settings_mask"));
        textViewMaskTitle.setTextColor(Color.parseColor("#FFFFFF"));

        TableRow.LayoutParams paramsTextViewMaskTitle = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the label stretch across the row and pushes the check box to the row's
        // right end.
        paramsTextViewMaskTitle.weight = 1.0f;
        textViewMaskTitle.setLayoutParams(paramsTextViewMaskTitle);

        final CheckBox checkBoxMaskTitle = new CheckBox(_context);
        // The check box only takes the room it needs; the label gets the rest.
        checkBoxMaskTitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        tableRow1.addView(textViewMaskTitle);
        tableRow1.addView(checkBoxMaskTitle);
        
        // layoutSettingsKeypad
        TableRow tableRow2 = new TableRow(_context);
        tableRow2.setOrientation(TableRow.HORIZONTAL);
        tmpPadding = Pixels.convertDipsToPixels(_context, 10);
        tableRow2.setPadding(tmpPadding, 0, tmpPadding, 0);
        tableRow2.setLayoutParams((new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)));
            
        TextView textViewKeypadTitle = new TextView(_context);
        textViewKeypadTitle.setText(AFLocalizedStrings.getInstance().getString("settings_keypad"));
        textViewKeypadTitle.setTextColor(Color.parseColor("#FFFFFF"));

        TableRow.LayoutParams paramsTextViewKeypadTitle = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        paramsTextViewKeypadTitle.weight = 1.0f;
        textViewKeypadTitle.setLayoutParams(paramsTextViewMaskTitle);
            

        final CheckBox checkBoxKeypad = new CheckBox(_context);
        checkBoxKeypad.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        tableRow2.addView(textViewKeypadTitle);
        tableRow2.addView(checkBoxKeypad);

        // The order of these calls is the on-screen order: mask first, then keypad.
        layoutSettingsDialog.addView(tableRow1);
        layoutSettingsDialog.addView(tableRow2);

        builder.setView(layoutSettingsDialog);

        _settingsDial = builder.create();

        // The stored value is set before the listener is attached, so loading it does not call the
        // setter back with the same value.
        checkBoxMaskTitle.setChecked(_playerSettings.isDisplayMask());
        checkBoxMaskTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Applies the toggle to the in-memory settings at once; writing it out waits for
                // save() in the OK handler.
                _playerSettings.setDisplayMask(isChecked);
            }
        });

        checkBoxKeypad.setChecked(_playerSettings.isKeypadActivated());
        checkBoxKeypad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                _playerSettings.setKeypadActivated(isChecked);
            }
        });

        // OK is the only path that calls save(), which persists whatever the listeners gathered
        // while the dialog was open.
        builder.setNeutralButton(AFLocalizedStrings.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                _settingsDial.dismiss();
                _playerSettings.save();
            }
        });

        // show() creates and displays a dialog from the builder's current state, including the OK
        // button added above.
        builder.show();
    }

    /**
     * Shows a scrolling instructions page: a title, an image from AFPlayerRessources, three zone
     * sections and a four-part footer, all texts looked up by key in AFLocalizedStrings. The
     * dialog window is set to fullscreen before it is shown.
     */
    public void showInstructionsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setCancelable(true);
        builder.setIcon(AFPlayerRessources.getInstance(_context).ic_dialog_instructions);
        builder.setTitle(AFLocalizedStrings.getInstance().getString("dialog_instructions_title"));

        LinearLayout layoutInstructionsDialog = new LinearLayout(_context);
        layoutInstructionsDialog.setGravity(Gravity.CENTER);
        layoutInstructionsDialog.setOrientation(LinearLayout.VERTICAL);

        // 5 dips, used both around the outer layout and inside the scrolled content.
        int padding = Pixels.convertDipsToPixels(_context, 5);
        layoutInstructionsDialog.setPadding(padding, padding, padding, padding);
        layoutInstructionsDialog.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)));

        // A ScrollView holds a single child, so every text goes into layoutContent, which it
        // wraps; long translations then scroll instead of overflowing the dialog.
        ScrollView scrollViewLayout = new ScrollView(_context);
        scrollViewLayout.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)));

        LinearLayout layoutContent = new LinearLayout(_context);
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        layoutContent.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)));
        layoutContent.setPadding(padding, padding, padding, padding);

        TextView textView1 = new TextView(_context);
        textView1.setTextColor(Color.parseColor("#FFFFFF"));
        textView1.setPadding(0, Pixels.convertDipsToPixels(_context, 10), 0, 0);
        textView1.setText(AFLocalizedStrings.getInstance().getString("instructions_title"));
        LinearLayout.LayoutParams paramsTextView1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView1.weight = 1.0f;
        textView1.setLayoutParams(paramsTextView1);

        ImageView imageView1 = new ImageView(_context);
        final int imageViewPadding = Pixels.convertDipsToPixels(_context, 10);
        imageView1.setPadding(0, imageViewPadding, 0, 0);
        // CENTER_INSIDE only scales the image down when it is larger than the view and keeps its
        // aspect ratio.
        imageView1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView1.setImageBitmap(AFPlayerRessources.getInstance(_context).zone_lecture);
        LinearLayout.LayoutParams paramsImageView1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centers the image across the full-width row.
        paramsImageView1.gravity = Gravity.CENTER_HORIZONTAL;
        imageView1.setLayoutParams(paramsImageView1);

        TextView textView2 = new TextView(_context);
        textView2.setTextColor(Color.parseColor("#FFFFFF"));
        textView2.setPadding(0, Pixels.convertDipsToPixels(_context, 10), 0, 0);
        textView2.setText(AFLocalizedStrings.getInstance().getString("instructions_zone1_title"));
        LinearLayout.LayoutParams paramsTextView2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView2.weight = 1.0f;
        textView2.setLayoutParams(paramsTextView2);

        TextView textView3 = new TextView(_context);
        textView3.setTextColor(Color.parseColor("#FFFFFF"));
        textView3.setText(AFLocalizedStrings.getInstance().getString("instructions_zone1_content"));
        LinearLayout.LayoutParams paramsTextView3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView3.weight = 1.0f;
        textView3.setLayoutParams(paramsTextView3);

        TextView textView4 = new TextView(_context);
        textView4.setTextColor(Color.parseColor("#FFFFFF"));
        textView4.setPadding(0, Pixels.convertDipsToPixels(_context, 10), 0, 0);
        textView4.setText(AFLocalizedStrings.getInstance().getString("instructions_zone2_title"));
        LinearLayout.LayoutParams paramsTextView4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView4.weight = 1.0f;
        textView4.setLayoutParams(paramsTextView4);

        TextView textView5 = new TextView(_context);
        textView5.setTextColor(Color.parseColor("#FFFFFF"));
        textView5.setText(AFLocalizedStrings.getInstance().getString("instructions_zone2_content"));
        LinearLayout.LayoutParams paramsTextView5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView5.weight = 1.0f;
        textView5.setLayoutParams(paramsTextView5);

        TextView textView6 = new TextView(_context);
        textView6.setTextColor(Color.parseColor("#FFFFFF"));
        textView6.setPadding(0, Pixels.convertDipsToPixels(_context, 10), 0, 0);
        textView6.setText(AFLocalizedStrings.getInstance().getString("instructions_zone3_title"));
        LinearLayout.LayoutParams paramsTextView6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView6.weight = 1.0f;
        textView6.setLayoutParams(paramsTextView6);

        TextView textView7 = new TextView(_context);
        textView7.setTextColor(Color.parseColor("#FFFFFF"));
        textView7.setText(AFLocalizedStrings.getInstance().getString("instructions_zone3_content_part1"));
        LinearLayout.LayoutParams paramsTextView7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView7.weight = 1.0f;
        textView7.setLayoutParams(paramsTextView7);

        TextView textView8 = new TextView(_context);
        textView8.setTextColor(Color.parseColor("#FFFFFF"));
        textView8.setText(AFLocalizedStrings.getInstance().getString("instructions_zone3_content_part2"));
        LinearLayout.LayoutParams paramsTextView8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView8.weight = 1.0f;
        textView8.setLayoutParams(paramsTextView8);

        TextView textView9 = new TextView(_context);
        textView9.setTextColor(Color.parseColor("#FFFFFF"));
        textView9.setText(AFLocalizedStrings.getInstance().getString("instructions_zone3_content_part3"));
        LinearLayout.LayoutParams paramsTextView9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView9.weight = 1.0f;
        textView9.setLayoutParams(paramsTextView9);

        TextView textView10 = new TextView(_context);
        textView10.setTextColor(Color.parseColor("#FFFFFF"));
        textView10.setPadding(0, Pixels.convertDipsToPixels(_context, 10), 0, 0);
        textView10.setText(AFLocalizedStrings.getInstance().getString("instructions_footer_part1"));
        LinearLayout.LayoutParams paramsTextView10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView10.weight = 1.0f;
        textView9.setLayoutParams(paramsTextView10);

        TextView textView11 = new TextView(_context);
        textView11.setTextColor(Color.parseColor("#FFFFFF"));
        textView11.setText(AFLocalizedStrings.getInstance().getString("instructions_footer_part2"));
        LinearLayout.LayoutParams paramsTextView11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView11.weight = 1.0f;
        textView11.setLayoutParams(paramsTextView11);

        TextView textView12 = new TextView(_context);
        textView12.setTextColor(Color.parseColor("#FFFFFF"));
        textView12.setText(AFLocalizedStrings.getInstance().getString("instructions_footer_part3"));
        LinearLayout.LayoutParams paramsTextView12 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView12.weight = 1.0f;
        textView12.setLayoutParams(paramsTextView12);

        TextView textView13 = new TextView(_context);
        textView13.setTextColor(Color.parseColor("#FFFFFF"));
        textView13.setText(AFLocalizedStrings.getInstance().getString("instructions_footer_part4"));
        LinearLayout.LayoutParams paramsTextView13 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView13.weight = 1.0f;
        textView13.setLayoutParams(paramsTextView13);

        // Views are added in reading order; this sequence alone sets their vertical order.
        layoutContent.addView(textView1);
        layoutContent.addView(imageView1);
        layoutContent.addView(textView2);
        layoutContent.addView(textView3);
        layoutContent.addView(textView4);
        layoutContent.addView(textView5);
        layoutContent.addView(textView6);
        layoutContent.addView(textView7);
        layoutContent.addView(textView8);
        layoutContent.addView(textView9);
        layoutContent.addView(textView10);
        layoutContent.addView(textView11);
        layoutContent.addView(textView12);
        layoutContent.addView(textView13);

        scrollViewLayout.addView(layoutContent);
        layoutInstructionsDialog.addView(scrollViewLayout);

        builder.setView(layoutInstructionsDialog);

        // The listener reads _instructionsDial when clicked, which is after the assignment below
        // has run.
        builder.setNeutralButton(AFLocalizedStrings.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                _instructionsDial.dismiss();
            }
        });
        
        _instructionsDial = builder.create();
        // FLAG_FULLSCREEN hides the status bar while this dialog's window is shown.
        _instructionsDial.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Shows the same dialog object the OK handler dismisses.
        _instructionsDial.show();        
    }

    /**
     * Shows errorMessage as plain text in a dialog whose OK button also finishes the given
     * Activity; cancelling with back closes the dialog without finishing it.
     */
    public void showErrorComicExist(final Activity app, String errorMessage)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setCancelable(true);
        builder.setIcon(AFPlayerRessources.getInstance(_context).ic_menu_instructions);
        builder.setTitle(AFLocalizedStrings.getInstance().getString("dialog_error_title"));

        LinearLayout layoutErrorDialog = new LinearLayout(_context);
        // These paddings are raw pixel values, not passed through Pixels like the other dialogs'
        // paddings.
        layoutErrorDialog.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams paramsLayoutErrorDialog = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centers the message block horizontally in the dialog.
        paramsLayoutErrorDialog.gravity = Gravity.CENTER_HORIZONTAL;
        layoutErrorDialog.setLayoutParams(paramsLayoutErrorDialog);

        TextView textViewError = new TextView(_context);
        textViewError.setTextColor(Color.parseColor("#FFFFFF"));
        // The message is shown exactly as the caller passed it, unlike the other texts, which are
        // looked up by key.
        textViewError.setText(errorMessage);
        LinearLayout.LayoutParams paramsTextViewError = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextViewError.weight = 1.0f;
        textViewError.setLayoutParams(paramsTextViewError);

        layoutErrorDialog.addView(textViewError);

        builder.setView(layoutErrorDialog);
        _errorDial = builder.create();

        builder.setNeutralButton(AFLocalizedStrings.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                _errorDial.dismiss();
                // Closes the caller's Activity, so pressing OK leaves the screen that raised the
                // error.
                app.finish();
            }
        });
        builder.show();
    }

}
