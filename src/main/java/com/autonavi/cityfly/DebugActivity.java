/*
 * Lets the user view and edit three float control parameters, translate, yaw and pitch, which are
 * kept in the private "controlParams" preferences. onCreate reads the stored values into three
 * text fields, and onApply parses the fields back, writes all three keys and closes the screen.
 */
package com.autonavi.cityfly;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class DebugActivity extends FragmentActivity {
	private EditText mTranslate;
	private EditText mYaw;
	private EditText mPitch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		
		mTranslate = (EditText) findViewById(R.id.v_translate);
		mYaw = (EditText) findViewById(R.id.v_yaw);
		mPitch = (EditText) findViewById(R.id.v_pitch);
		
		SharedPreferences pref = getSharedPreferences("controlParams",
				MODE_PRIVATE);
		// A missing key yields 1.0, the same default onApply uses, so opening and applying an
		// untouched screen saves 1.0 back.
		float translate = pref.getFloat("translate", 1.0F);
		float yaw = pref.getFloat("yaw", 1.0F);
		float pitch = pref.getFloat("pitch", 1.0F);
		
		mTranslate.setText(String.valueOf(translate));
		mYaw.setText(String.valueOf(yaw));
		mPitch.setText(String.valueOf(pitch));
	}
	
	public void onApply(View view) {
		float translate = 1.0F;
		float yaw = 1.0F;
		float pitch = 1.0F;
		
		String convert = mTranslate.getEditableText().toString();
		// An empty field keeps the 1.0 default instead of being parsed, so clearing the yaw box
		// and applying stores yaw = 1.0.
		if (!TextUtils.isEmpty(convert)) {
			translate = Float.valueOf(convert);
		}
		
		convert = mYaw.getEditableText().toString();
		if (!TextUtils.isEmpty(convert)) {
			yaw = Float.valueOf(convert);
		}
		
		convert = mPitch.getEditableText().toString();
		if (!TextUtils.isEmpty(convert)) {
			pitch = Float.valueOf(convert);
		}
		
		SharedPreferences pref = getSharedPreferences("controlParams",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putFloat("translate", translate);
		editor.putFloat("yaw", yaw);
		editor.putFloat("pitch", pitch);
		// commit writes synchronously before finish, so the values are stored by the time the
		// screen closes.
		editor.commit();
		
		finish();
	}
}
