/*
 * Sets up the registration form: onCreate inflates the layout, binds seven text fields to public
 * fields, and attaches click listeners from app.run to the student-number field, the password
 * field and the register button, passing this activity to each.
 */
package com.example.hongqingting;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import app.run.PasswordCheckClickListener;
import com.example.hongqingting.util.BaseActivity;

import app.run.RegisterClickListener;

public class RegisterActivity extends BaseActivity {


    public EditText nameInput, confirmPasswordInput, studentNoInput, classInput, schoolInput, passwordInput, idInput;

    /**
     * Constant equal to Context.MODE_PRIVATE.
     */
    public static final int DEFAULT_MODE = Context.MODE_PRIVATE;

    /**
     * Self-reference assigned in onCreate.
     */
    public RegisterActivity registerActivity;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        registerActivity = this;
        // Views must be bound first; the setup calls below dereference studentNoInput and
        // passwordInput and would throw on null.
        initializeViews();
        setupStudentNoInput();
        setupPasswordInput();
        setupRegisterAction();
    }

    private void initializeViews() {
        nameInput = findViewById(R.id.name_edit_s);
        confirmPasswordInput = findViewById(R.id.confirm_password_s);
        schoolInput = findViewById(R.id.school_s);
        passwordInput = findViewById(R.id.password_s);
        studentNoInput = findViewById(R.id.studentNumber_s);
        classInput = findViewById(R.id.className_s);
        idInput = findViewById(R.id.idcard_s);
    }

    private void setupStudentNoInput() {
        studentNoInput.setOnClickListener(new PasswordCheckClickListener(this));
    }

    private void setupPasswordInput() {
        // The same listener class serves the password field with 0 and the register button with 1.
        passwordInput.setOnClickListener(new RegisterClickListener(this, 0));
    }

    private void setupRegisterAction() {
        ((Button) findViewById(R.id.goto_register)).setOnClickListener(new RegisterClickListener(this, 1));
    }


}
