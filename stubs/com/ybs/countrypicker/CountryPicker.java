// Replacement for the country picker library, which no registry here serves: see README.
// A dialog listing the countries it is given; a tap reports that country to the listener.
package com.ybs.countrypicker;

import android.app.Dialog;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the given countries with dial codes; a tap reports one to the listener.
 */
public class CountryPicker extends DialogFragment {
    private List<Country> countries = new ArrayList<>();
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        return picker;
    }

    public void setCountriesList(List<Country> countries) {
        this.countries = new ArrayList<>(countries);
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] rows = new String[countries.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = countries.get(i).getName() + " (" + countries.get(i).getDialCode() + ")";
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setItems(rows, (dialog, which) -> {
                    Country country = countries.get(which);
                    if (listener != null) {
                        // Passes flag ID 0, where the library passes the country's flag drawable.
                        listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), 0);
                    }
                })
                .create();
    }
}
