/*
 * Text area that re-runs an installed Validator on every document change and then informs an
 * optional ChangeListener. The validator is stored as the component's InputVerifier, and isCorrect
 * and the background lookup read it back from there, so no separate field holds it.
 */
package psi.bioreactor.core.gui;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import psi.bioreactor.core.gui.validators.ChangeListener;
import psi.bioreactor.core.gui.validators.Validator;

public class ValidatedTextArea extends JTextArea {

    private ChangeListener changeListener;
    /**
     * Attached once, to the document present at construction; a document later set with
     * setDocument does not get it.
     */
    private DocumentListener docListener;

//=============================================================================
//=============================== PUBLIC FACADE ===============================
//=============================================================================
    public ValidatedTextArea() {
	setupListener();
    }

    public void setValidator(Validator validator) {
	setInputVerifier(validator);
	// Verified at once so the current text is judged before any edit.
	validator.verify(this);
    }

    // Returns true if the current value displayed by the text area is correct.
    public boolean isCorrect() {
	Validator validator = (Validator) getInputVerifier();
	if (validator == null) {
	    // With no validator, any text counts as correct.
	    return true;
	}
	return validator.isValid();
    }

    private Color bg() {
	Validator validator = (Validator) getInputVerifier();
	if (validator == null) {
	    return UIManager.getColor("TextArea.background");
	}
	return validator.getBackground();
    }

    public void setChangeListener(ChangeListener listener) {
	changeListener = listener;
    }

    @Override
    public void setEditable(boolean editable) {
	super.setEditable(editable);
	EventQueue.invokeLater(() -> {
	    // Queued on the event thread, so the validator's background is read when the task runs
	    // rather than at the call.
	    setBackground(editable ? bg() : GUI.getDisabledFieldBg());
	});
    }

//=============================================================================
//=============================== PRIVATE FACADE ==============================
//=============================================================================
    private void setupListener() {
	if (docListener == null) {
	    docListener = new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e) {
		    change();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
		    change();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		    change();
		}
	    };
	    getDocument().addDocumentListener(docListener);
	}
    }

    private void change() {
	Validator validator = (Validator) getInputVerifier();
	if (validator != null) {
	    // The cast expects any installed InputVerifier to be a Validator.
	    validator.verify(this);
	}
	if (changeListener != null) {
	    changeListener.changed(this);
	}
    }

}
