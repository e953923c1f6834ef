package com.facebook.react;

import android.app.Application;

import com.dordaren.DordaRenPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for React Native's generated PackageList: this app's autolinked packages (the DordaRen
 * hot-update module).
 */
public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // React Native's generated list also puts MainReactPackage first; it is missing here.
        return new ArrayList<>(Arrays.asList(new DordaRenPackage()));
    }
}
