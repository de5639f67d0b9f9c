/*
 * Shows one image full-screen by reading the "img_id" string extra from the launching intent and
 * having Glide load it into the layout's ImageView.
 */
package com.valsanor.generator.qrcodeimage;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class FullView extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_view);
        ImageView imageView = findViewById(R.id.img_full);
        // getStringExtra returns null when the launching intent carries no "img_id" extra.
        String imageId = getIntent().getStringExtra("img_id");

        Glide.with(this).load(imageId)
                .into(imageView);
    }
}
