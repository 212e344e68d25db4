/*
 * Common result holder for network requests: HTTP status, message text, the related upload file
 * and separate response data.
 */
package app.core;

public class ResponseBase
{
    /**
     * Defaults to 0, so a request that fails before any response leaves it at 0.
     */
    int responseCode;
    /**
     * The heartbeat post sets the message, while the event log visitor reads response data; the
     * two are separate fields.
     */
    String responseMessage;
    String fileName;

    private String responseData;

    public String getFileName()
    {
        return fileName;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseData()
    {
        return responseData;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public void setResponseMessage(String message)
    {
        this.responseMessage = message;
    }

    public void setResponseData(String data)
    {
        this.responseData = data;
    }

    @Override
    public String toString() {
        // responseData is left out of this text.
        return "ResponseBase{" +
                "responseCode=" + this.responseCode +
                ", fileName='" + this.fileName + '\'' +
                ", responseMessage='" + this.responseMessage + '\'' +
                '}';
    }
}
