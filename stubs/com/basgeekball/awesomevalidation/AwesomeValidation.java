// Stand-in for the AwesomeValidation library: regular-expression checks on EditText fields.
package com.basgeekball.awesomevalidation;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AwesomeValidation {

    private static class Rule {
        final EditText field;
        final Pattern pattern;
        final String message;

        Rule(EditText field, Pattern pattern, String message) {
            this.field = field;
            this.pattern = pattern;
            this.message = message;
        }
    }

    private final List<Rule> rules = new ArrayList<>();

    /** Only BASIC exists: errors are shown on the fields themselves. */
    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(EditText field, String regex, String errMsg) {
        addValidation(field, Pattern.compile(regex), errMsg);
    }

    public void addValidation(EditText field, Pattern pattern, String errMsg) {
        rules.add(new Rule(field, pattern, errMsg));
    }

    /**
     * Each field's whole text must match its pattern. Failing fields get their message as error
     * and the first one takes focus; passing fields have their error cleared.
     */
    public boolean validate() {
        Set<EditText> failed = new LinkedHashSet<>();
        for (Rule rule : rules) {
            if (!rule.pattern.matcher(rule.field.getText().toString()).matches()) {
                rule.field.setError(rule.message);
                failed.add(rule.field);
            } else if (!failed.contains(rule.field)) {
                rule.field.setError(null);
            }
        }
        if (!failed.isEmpty()) {
            failed.iterator().next().requestFocus();
        }
        return failed.isEmpty();
    }
}
