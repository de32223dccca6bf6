/*
 * Pairs a request id with the path of an asynchronous Facebook request.
 */
package com.dalrotor.funnyfish;

class FBRequestMessage
{
    public String reqId;
    public String request;
    
    public FBRequestMessage(String reqId, String request)
    {
        this.reqId = reqId;
        this.request = request;
    }
}
