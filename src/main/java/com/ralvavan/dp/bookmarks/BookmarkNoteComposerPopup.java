/*
 * Shows a popup for writing, changing or deleting the note on the page the shared BookmarkManager
 * currently tracks. The constructor inflates the composer layout, wires the three buttons and
 * calls refresh. refresh fills the text field and shows either the Add button or the Delete and
 * Modify pair, depending on the stored note. Add and Modify share one handler that dismisses the
 * popup, then saves the typed text or removes the note when the text is empty. Once the popup has
 * appeared, the soft keyboard is requested for the text field.
 */
package com.ralvavan.dp.bookmarks;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.ArrowPopup;

public class BookmarkNoteComposerPopup extends ArrowPopup {

	/* FIELDS
	 ***********************************/
	private Context _context;
	private View _contentView;
	private EditText _editText;
	private Button _deleteButton;
	private Button _modifyButton;
	private Button _addButton;
	private BookmarkManager _bookManager;

	/* CONSTRUCTOR
	 ***********************************/
	public BookmarkNoteComposerPopup(Context context) {
		super(context);

        Display display = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int maxScreen = display.getWidth();
        // Sets the inherited maxSize to the default display's width in pixels.
        maxSize = maxScreen;

		_context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_contentView = inflater.inflate(R.layout.bookmarknote_composer, null);

		// This is the same singleton the rest of the bookmark code uses. It must already be
		// initialized for an issue, because refresh below reads the current note and the manager
		// throws a RuntimeException otherwise.
		_bookManager = BookmarkManager.getInstance(_context);

		this.setContentView(_contentView);

		_editText = (EditText) _contentView.findViewById(R.id.editText1);
		_deleteButton = (Button) _contentView.findViewById(R.id.deleteButton);
		_modifyButton = (Button) _contentView.findViewById(R.id.modifyButton);
		_addButton = (Button) _contentView.findViewById(R.id.addButton);

		_deleteButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		_addButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		_modifyButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		
		_deleteButton.setTextColor(Color.WHITE);
		_addButton.setTextColor(Color.WHITE);
		_modifyButton.setTextColor(Color.WHITE);
		
		
		_deleteButton.setOnClickListener(_deleteListener);
		_addButton.setOnClickListener(_addListener);
		// Modify reuses the add handler. createOrUpdateBookmarkNote updates the existing note for
		// the current page instead of adding a second one.
		_modifyButton.setOnClickListener(_addListener);

		this.refresh();
	}

	public void refresh() {
		BookmarkNote bookmarkNote = _bookManager.getCurrentBookmarkNote();

		if (bookmarkNote != null) {
			String noteText = _bookManager.getCurrentBookmarkNote().getText();
			// If a note exists but its text is null or empty, neither the field nor the buttons
			// change, so the state from the previous refresh stays on screen.
			if (!StringUtils.isNullOrEmpty(noteText)) {

				_editText.setText(noteText);

				_deleteButton.setVisibility(View.VISIBLE);
				_modifyButton.setVisibility(View.VISIBLE);
				_addButton.setVisibility(View.GONE);
			}

		} else {
			_editText.setText("");
			_deleteButton.setVisibility(View.GONE);
			_modifyButton.setVisibility(View.GONE);
			_addButton.setVisibility(View.VISIBLE);

		}
	}

	/* BUTTON CALLBACKS
	 **************************/

	private View.OnClickListener _deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			BookmarkNoteComposerPopup.this.dismiss();
			_bookManager.removeCurrentBookmarkNote();
		}
	};

	private View.OnClickListener _addListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			BookmarkNoteComposerPopup.this.dismiss();
			String text = _editText.getText().toString();
			// Empty text removes the current note. When there is no note, remove receives null and
			// only refreshes the toggles.
			if (text != null && !text.equals("")) {
				_bookManager.createOrUpdateBookmarkNote(text);
			} else {
				_bookManager.removeCurrentBookmarkNote();
			}
		}
	};

	/* ARROW POPUP METHODS
	 **********************/
	@Override
	public void onFinishedAppear(View sender) {
		super.onFinishedAppear(sender);

		InputMethodManager mgr = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
		mgr.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
