/*
 * Fragment card with a multi-line notes field limited to MAX_LINES lines. A text watcher snapshots
 * the text before each edit and restores it when an edit pushes the field past the limit. When the
 * field loses focus, its trimmed text is compared with the last known notes, and the listener
 * hears only of a real change. setNotes fills the field from outside without notifying.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.SimpleTextWatcher;

/**
 * This class represents the notes card.
 */
public class NotesCard extends FontHandlingFragment {
    
    /**
     * Maximum amount of lines the notes may include.
     */
    private static final int MAX_LINES = 6;
    
    private EditText mNotes;
    
    /**
     * Trimmed notes last reported or set; the baseline for change detection when focus is lost.
     */
    private String mCurrentNotes = "";
    
    private OnNotesCardChangedListener mOnNotesCardChangedListener;
    /**
     * Text from before the latest edit, captured in beforeTextChanged and used to undo an edit
     * that adds too many lines.
     */
    private String mLastNoteValue = "";

    /**
     * Interface for clicks on this card and changes of the notes.
     */
    public interface OnNotesCardChangedListener {
        
        public void onCardClicked( NotesCard notesCard );
        
        /**
         * @param newNotes the trimmed new notes
         */
        public void onNotesChanged( String newNotes );
    }
    
    public void setListener( final OnNotesCardChangedListener listener ) {
        mOnNotesCardChangedListener = listener;
    }
    
    public static NotesCard newInstance() {
        final Bundle result = new Bundle();
        
        final NotesCard fragment = new NotesCard();
        fragment.setArguments(result);
        return fragment;
    }
    
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        return inflater.inflate(R.layout.notes_card, container, false);
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick( View v ) {
                if ( mOnNotesCardChangedListener != null ) {
                    mOnNotesCardChangedListener.onCardClicked(NotesCard.this);
                }
            }
        });
        
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mNotes = (EditText) setFont(view.findViewById(R.id.notes), FontHelper.FontStyle.MEDIUM);

        // setText inside afterTextChanged re-enters this watcher, so beforeTextChanged then stores
        // the over-long text in mLastNoteValue until the next edit overwrites it.
        mNotes.addTextChangedListener(new SimpleTextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
                mLastNoteValue = s.toString();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                // revert edits that exceed the maximum line count
                if (mNotes.getLineCount() > MAX_LINES){
                    // The cursor goes one position left of the current selection and is clamped
                    // between 0 and the length of the restored text.
                    int cursor1 = mNotes.getSelectionStart() - 1;

                    // Example: a selection at 10 gives cursor 9; if the restored text has 5
                    // characters the cursor ends at 5, and a selection at 0 ends at 0.
                    mNotes.setText(mLastNoteValue);
                    if (cursor1 >= mNotes.length()){
                        cursor1 = mNotes.length();
                    }
                    if (cursor1 < 0){
                        cursor1 = 0;
                    }
                    mNotes.setSelection(cursor1);

                }
            }
        });

        mNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( !hasFocus ) {
                    // mCurrentNotes is normalised to a non-null value before comparing.
                    if ( mCurrentNotes == null ) {
                        mCurrentNotes = "";
                    }
                    // The comparison uses trimmed text, so adding only surrounding spaces counts
                    // as no change, e.g. "abc " against "abc".
                    if ( !mCurrentNotes.equals(mNotes.getText().toString().trim()) ) {
                    	mCurrentNotes = mNotes.getText().toString().trim();
                        if ( mOnNotesCardChangedListener != null ) {
                            mOnNotesCardChangedListener.onNotesChanged(mCurrentNotes);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Returns the raw field text, untrimmed, unlike the value reported to the listener; the view
     * must already exist.
     */
    public String getNotes() {
        return mNotes.getText().toString();
    }
    
    public void setNotes( final String notes ) {
        // notes is compared untrimmed against the trimmed baseline, so calling setNotes("abc ")
        // twice sets the text both times; this path never calls the listener.
        if ( this.mCurrentNotes == null || !this.mCurrentNotes.equals(notes) ) {
            mNotes.setText(notes);
            this.mCurrentNotes = mNotes.getText().toString().trim();
        }
    }
}
