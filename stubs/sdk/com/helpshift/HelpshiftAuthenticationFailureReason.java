/*
 * Stand-in for Helpshift SDK X's reasons why the desk refused a user's authentication.
 */
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason
{
    AUTH_TOKEN_NOT_PROVIDED,
    INVALID_AUTH_TOKEN
}
