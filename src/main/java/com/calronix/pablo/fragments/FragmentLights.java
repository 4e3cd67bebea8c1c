/*
 * Shows a circle button that, on every tap, hides five text labels and recolors its background to
 * the next of four colors, wrapping back to the first.
 */
package com.calronix.pablo.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calronix.pablo.R;

public class FragmentLights extends Fragment {

    ImageButton lights;
    /**
     * Counts taps; taking it modulo the number of colors picks the color, so taps 1 to 5 give
     * white, red, green, blue, then white again.
     */
    int current = 0;

    int[] colors = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_lights, container, false);
        lights = v.findViewById(R.id.ibutton_lights_circle);

        final TextView tv1 = v.findViewById(R.id.text_lights_t0);
        final TextView tv2 = v.findViewById(R.id.text_lights_t1);
        final TextView tv3 = v.findViewById(R.id.text_lights_t2);
        final TextView tv4 = v.findViewById(R.id.text_lights_t3);
        final TextView tv5 = v.findViewById(R.id.text_lights_t4);

        lights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The labels are hidden on every tap, so after the first tap only the circle
                // remains.
                tv1.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);
                tv4.setVisibility(View.GONE);
                tv5.setVisibility(View.GONE);

                // How the color is set depends on the background's type; a background of any other
                // type keeps its color, though the tap still counts.
                Drawable background = lights.getBackground();

                // cycle the circle through the colors on each tap
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable) background).getPaint().setARGB(colors[current % colors.length] >> 24, colors[current % colors.length] >> 16 & 0xff, colors[current % colors.length] >> 8 & 0xff, colors[current % colors.length] & 0xff);
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(colors[current % colors.length]);
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(colors[current % colors.length]);
                }

                current++;
            }
        });


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
