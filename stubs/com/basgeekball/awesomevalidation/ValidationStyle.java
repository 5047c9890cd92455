// Stand-in for the AwesomeValidation library: how failed fields are shown.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    /** The failing field's own error (EditText.setError). */
    BASIC
}
