/*
 * Jackson-persisted retry settings for output workers. Defaults are 3 retries, a wait of 10000,
 * false for going into error after the last try, and 60000 after the maximum error; no code here
 * reads them.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CommonOutputOptions {
    
    /**
     * The fields are boxed, so an explicit JSON null stores null and the getter returns it.
     */
    @JsonProperty
    Integer numberRetry = 3;
    
    @JsonProperty
    Integer timeBetwenRetry = 10000;
    
    @JsonProperty
    Boolean putInErrorAfterMaxTry = false;
    
    @JsonProperty
    Integer timeAfterMaxError = 60000;
    
    public Integer getNumberRetry() {
        return numberRetry;
    }
    
    public void setNumberRetry(Integer numberRetry) {
        this.numberRetry = numberRetry;
    }
    
    public Integer getTimeBetwenRetry() {
        return timeBetwenRetry;
    }
    
    public void setTimeBetwenRetry(Integer timeBetwenRetry) {
        this.timeBetwenRetry = timeBetwenRetry;
    }
    
    public Boolean getPutInErrorAfterMaxTry() {
        return putInErrorAfterMaxTry;
    }
    
    public void setPutInErrorAfterMaxTry(Boolean putInErrorAfterMaxTry) {
        this.putInErrorAfterMaxTry = putInErrorAfterMaxTry;
    }
    
    public Integer getTimeAfterMaxError() {
        return timeAfterMaxError;
    }
    
    public void setTimeAfterMaxError(Integer timeAfterMaxError) {
        this.timeAfterMaxError = timeAfterMaxError;
    }
    
}
