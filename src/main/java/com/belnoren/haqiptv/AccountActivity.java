/*
 * Shows the account details saved in the "UserPrefs" preferences and flags the account as expired
 * once its stored expiry date has passed. onCreate binds the six text views, reads each value with
 * "N/A" as the fallback, fills the labels, then compares the expiry date with the current time.
 */
package com.belnoren.haqiptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccountActivity extends AppCompatActivity {
    
    TextView tvUser,tvEmail, tvMaxConn, tvActivation, tvExpiry, tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

       
        tvUser = findViewById(R.id.tvUsername);
        tvEmail = findViewById(R.id.tvEmail);
        tvMaxConn = findViewById(R.id.tvMaxConn);
        tvActivation = findViewById(R.id.tvActivation);
        tvExpiry = findViewById(R.id.tvExpiry);
        tvStatus = findViewById(R.id.tvStatus);

        // Saved account data
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        String username = prefs.getString("username", "N/A");
        String email = prefs.getString("email", "N/A");
        String maxConn = prefs.getString("max_connections", "N/A");
        String activationDate = prefs.getString("activation_date", "N/A");
        String expiryDate = prefs.getString("expiry_date", "N/A");
        boolean isTrial = prefs.getBoolean("is_trial", false);

        tvUser.setText("Username: " + username);
        tvEmail.setText("Email: " + email);
        tvMaxConn.setText("Max Connections: " + maxConn);
        tvActivation.setText("Activation Date: " + activationDate);
        tvExpiry.setText("Expiry Date: " + expiryDate);
        
        // The status view first shows the account type, which the expiry check below replaces with
        // "Status: Expired" or keeps, coloured green.
        tvStatus.setText("Account Type: " + (isTrial ? "Trial Account" : "Premium Member"));

        // Check karein ke account expire to nahi ho gaya
        try {
            // Expects yyyy-MM-dd, which parses to midnight at the start of that day, so the status
            // reads expired during the expiry day itself. A missing date ("N/A") fails to parse
            // and the status keeps its default colour.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date strDate = sdf.parse(expiryDate);
            if (new Date().after(strDate)) {
                tvStatus.setTextColor(Color.RED);
                tvStatus.setText("Status: Expired");
            } else {
                tvStatus.setTextColor(Color.GREEN);
            }
        } catch (Exception e) {
           
        }
    }

    public void onBackClick(View view) {
        // Finishing after the start removes this screen from the back stack, so pressing back on
        // the dashboard does not return here.
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }
}
