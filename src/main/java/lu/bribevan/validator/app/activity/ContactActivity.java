/*
 * Contact screen with four buttons. Two buttons dial phone numbers and two open web pages, and
 * every value is read from string resources when the button is clicked. The opening_hours field is
 * bound but never changed here, so its text comes from the layout.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import lu.bribevan.validator.R;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.TextUtil;
import lu.bribevan.validator.view.AutoView;

public final class ContactActivity extends CNSActivity
{
    @AutoView Button phone_contact;
    @AutoView TextView opening_hours;
    @AutoView Button online_contact;
    @AutoView Button web_contact_esante;
    @AutoView Button phone_contact_esante;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        // The Uri from TextUtil.tryMakePhoneUri goes into an ACTION_VIEW intent, so the system
        // chooses which app handles it.
        phone_contact.setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, TextUtil.tryMakePhoneUri(ResourcesUtils.getString(this, R.string.cns_phone)))));
        online_contact.setOnClickListener(v -> startWebPageActivity(ResourcesUtils.getString(this, R.string.url_contact_form)));
        web_contact_esante.setOnClickListener(v -> startWebPageActivity(ResourcesUtils.getString(this, R.string.url_contact_esante)));
        phone_contact_esante.setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, TextUtil.tryMakePhoneUri(ResourcesUtils.getString(this, R.string.esante_phone)))));
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_contact;
    }
}
