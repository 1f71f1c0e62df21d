package com.dalroren.hisn.almuslim.kamilan;

import android.support.v4.content.FileProvider;

/**
 * Adds no behaviour; every call goes to FileProvider.
 */
public class FileProviderWrapper extends FileProvider {
    // Provide a wrapper for android.support.v4.content.FileProvider
}
