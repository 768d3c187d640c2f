package com.velriza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velriza.util.CustomFontHelper;

/**
 * Sign-up step 1 (page 0 of AccessActivity): name, e-mail and password, handed to
 * RegisterActivitySecond as the "name", "email" and "pass" extras.
 */
public class RegisterFragment extends Fragment {

	private EditText name, email, password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.register, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		name = (EditText) view.findViewById(R.id.editTextRegisterName);
		email = (EditText) view.findViewById(R.id.editTextRegisterEmail);
		password = (EditText) view.findViewById(R.id.editTextRegisterPass);
		CustomFontHelper.setCustomFontFromJava(name, getActivity().getApplicationContext(), "fonts/roboto_bold.ttf");
		CustomFontHelper.setCustomFontFromJava(email, getActivity().getApplicationContext(), "fonts/roboto_bold.ttf");
		CustomFontHelper.setCustomFontFromJava(password, getActivity().getApplicationContext(), "fonts/roboto_bold.ttf");

		Button next = (Button) view.findViewById(R.id.buttonRegisterNext);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rules as the login form: a valid e-mail and a password of 6 or more.
				if (name.getText().toString().trim().length() == 0 || !RegisterActivity.validateEmail(email.getText().toString())
						|| password.getText().toString().length() < 6) {
					((AccessActivity) getActivity()).show(getString(R.string.registerFieldsProblem));
					return;
				}
				Intent intent = new Intent(getActivity(), RegisterActivitySecond.class);
				intent.putExtra("name", name.getText().toString().trim());
				intent.putExtra("email", email.getText().toString());
				intent.putExtra("pass", password.getText().toString());
				startActivity(intent);
			}
		});
	}
}
