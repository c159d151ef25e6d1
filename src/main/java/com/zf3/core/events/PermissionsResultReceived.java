/*
 * Carries a permission request's code together with the permission names and grant results,
 * storing both arrays by reference exactly as the constructor receives them.
 */
package com.zf3.core.events;

import androidx.annotation.NonNull;

public class PermissionsResultReceived
{
    public final int requestCode;
    @NonNull public final String[] permissions;
    @NonNull public final int[] grantResults;

    public PermissionsResultReceived(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
