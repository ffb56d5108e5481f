/*
 * First step of QR registration: the user types a matricule in a pattern-checked field, and Next
 * opens ScanQrCodeActivity with the unformatted number. A text watcher checks the pattern again
 * after every edit and enables Next only while it matches.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lu.bribevan.validator.R;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.PatternAdjustedEditText;

public final class RegisterMatriculeActivity extends CNSActivity {

    @AutoView
    PatternAdjustedEditText matricule;

    @AutoView
    View next;

    @AutoView
    SwipeRefreshLayout swiperefresh;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe() {
        return swiperefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        matricule.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each change, so deleting a character that breaks the pattern disables
                // Next again; before the first edit, Next keeps the state set by the layout.
                next.setEnabled(matricule.isPatternMatching());
            }
        });
        next.setOnClickListener(view -> {
            startActivity(
                    new Intent(this, ScanQrCodeActivity.class)
                            .putExtra(ScanQrCodeActivity.EXTRA_SSN, matricule.getUnformattedText())
            );
        });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_register_matricule;
    }
}
