/*
 * Holds the permissions that a Facebook login asks for.
 */
package com.dalrotor.funnyfish;

class FBLoginMessage
{
    public String permissions[];
    
    public FBLoginMessage(String[] permissions)
    {
        this.permissions = permissions;
    }
}
