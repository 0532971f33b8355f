/*
 * Shows the text from the intent's "message" extra, and an empty string when the intent has no
 * extras.
 */
package ru.solvetor;

import android.os.Bundle;
import android.widget.TextView;

public class ErrorActivity extends AbstractDrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        String message = "";

        Bundle b = getIntent().getExtras();
        if (b!=null) {
            message = b.getString("message");
        }

        TextView error = (TextView) findViewById(R.id.error_message);
        error.setText(message);
    }
}
