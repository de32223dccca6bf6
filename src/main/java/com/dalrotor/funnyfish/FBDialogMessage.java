/*
 * Holds a request id, a dialog name and the dialog's parameters, posted to the activity's handler.
 */
package com.dalrotor.funnyfish;

import android.os.Bundle;

class FBDialogMessage
{
    public String reqId;
    public String request;
    public Bundle params;
    
    public FBDialogMessage(String reqId, String request, Bundle params)
    {
        this.reqId = reqId;
        this.request = request;
        this.params = params;
    }
}
