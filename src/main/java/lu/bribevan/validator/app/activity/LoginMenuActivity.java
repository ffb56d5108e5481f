/*
 * Login menu that offers password login, QR-based registration starting at the matricule screen,
 * contact, and a web page for users without a QR code; each button only starts another screen.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import lu.bribevan.validator.R;
import lu.bribevan.validator.view.AutoView;

public final class LoginMenuActivity extends CNSActivity {

    @AutoView
    Button contact;

    @AutoView
    Button login_pass;

    @AutoView
    Button login_qr;

    @AutoView
    Button i_dont_have_a_qr_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        login_pass.setOnClickListener(view -> startActivity(new Intent(this, LoginPassActivity.class)));
        contact.setOnClickListener(view -> startActivity(new Intent(this, ContactActivity.class)));
        // The QR button opens RegisterMatriculeActivity first, which collects the number before
        // the scan screen.
        login_qr.setOnClickListener(view -> startActivity(new Intent(this, RegisterMatriculeActivity.class)));
        i_dont_have_a_qr_code.setOnClickListener(view -> startWebPageActivity(getString(R.string.url_login_no_qr_code)));
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_login_menu;
    }
}
