/*
 * Text field, built on VirtualTextField, that validates either its own text or the text of another
 * JTextField given to the constructor. Edits to that field's document run the Validator installed
 * on this component and then notify the ChangeListener. Gaining focus on this component selects
 * all text in the target field. The validator also supplies the background for the editable and
 * enabled states and converts the text in getValue.
 */
package psi.bioreactor.core.gui;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import psi.bioreactor.core.gui.validators.ChangeListener;
import psi.bioreactor.core.gui.validators.Validator;

public class ValidatedTextField extends VirtualTextField {

    private ChangeListener changeListener;
    private DocumentListener docListener;

//=============================================================================
//=============================== PUBLIC FACADE ===============================
//=============================================================================
    public ValidatedTextField() {
	// Passing this makes the component watch its own document.
	this.init(this);
    }

    public ValidatedTextField(JTextField field) {
	this.init(field);
    }

    private void init(JTextField field) {
	setupListener(field);
	createFocusListener(field);

    }

    private void createFocusListener(JTextField field) {
	// The listener is registered on this component, while the selection happens in the target
	// field.
	addFocusListener(new FocusListener() {
	    @Override
	    public void focusLost(FocusEvent e) {
	    }

	    @Override
	    public void focusGained(FocusEvent e) {
		field.selectAll();
	    }
	});
    }

    public void setValidator(Validator validator) {
	setValidator(this, validator);
    }

    public void setValidator(JTextField field, Validator validator) {
	// Installs the validator on the given field, while isCorrect, bg, change and getValue read the
	// verifier of this component; with the one-argument form both are the same component.
	field.setInputVerifier(validator);
	validator.verify(field);
    }

    // Returns true if the current value displayed by the TextField is correct.
    public boolean isCorrect() {
	Validator validator = (Validator) getInputVerifier();
	if (validator == null) {
	    return true;
	}
	return validator.isValid();
    }

    private Color bg() {
	Validator validator = (Validator) getInputVerifier();
	if (validator == null) {
	    return UIManager.getColor("TextField.background");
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
	    // Queued on the event thread, so bg() is read when the task runs rather than at the call.
	    setBackground(editable ? bg() : GUI.getDisabledFieldBg());
	});
    }

    @Override
    public void setEnabled(boolean enabled) {
	super.setEnabled(enabled);
	EventQueue.invokeLater(() -> {
	    // Disabling uses the same colour as read-only.
	    setBackground(enabled ? bg() : GUI.getDisabledFieldBg());
	});
    }

//=============================================================================
//=============================== PRIVATE FACADE ==============================
//=============================================================================
    private void setupListener(JTextField field) {
	if (docListener == null) {
	    docListener = new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e) {
		    change(field);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
		    change(field);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		    change(field);
		}
	    };
            // Attached once, to the target field's current document.
            field.getDocument().addDocumentListener(docListener);
	}
    }

    private void change(JTextField field) {
	Validator validator = (Validator) getInputVerifier();
	if (validator != null) {
	    validator.verify(field);
	}
	if (changeListener != null) {
	    changeListener.changed(field);
	}
    }

    public Object getValue() {
	Validator validator = (Validator) getInputVerifier();
	if (validator != null) {
	    // The validator turns the text into its typed value; without one, the raw string is
	    // returned.
	    return validator.getValue(getText());
	}
	return getText();
    }
}
