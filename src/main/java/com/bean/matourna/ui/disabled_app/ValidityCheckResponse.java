/*
 * Payload of the deprecation check, filled by Gson from the envelope's data.
 */
package com.bean.matourna.ui.disabled_app;

public class ValidityCheckResponse {
    public boolean isAppDeprecated;
    public String details;
}
