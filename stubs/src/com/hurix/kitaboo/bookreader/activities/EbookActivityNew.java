// Stand-in for the Kitaboo reader SDK's EbookActivityNew (proprietary e-book renderer, not rebuilt):
// the reader screen as a plain activity that renders no book.
package com.hurix.kitaboo.bookreader.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EbookActivityNew extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
