package lu.bribevan.validator.service.account;

import lu.bribevan.validator.lang.util.JSONUtil;
import lu.bribevan.validator.lang.util.PrimitiveObjectConverter;
import lu.bribevan.validator.service.CookieConverter;
import lu.bribevan.validator.service.DateConverter;

import okhttp3.Cookie;

import org.json.JSONObject;

/**
 * Contains the data relative to an execution of the service at the CNS_REST service.
 * It may represent a manual or a automatic activation process.
 */
public class ActivationProcess {



    /**
     * Filled from the JSON data by JSONUtil.mapJSONObject in both constructors; this class never
     * assigns these three fields directly.
     */
    String accountActivationProcessId;

    String citizenIdNumbers;

    String ssn;


    Boolean manualActivation;

    /** Cookie used in remote communication */
    Cookie jSessionCookie;


    /**
     * Initializes the activation process with the data transient data relative to the remote
     * execution of the activation and the registration data.
     * @param manualActivation boolean value representing if the activation is manual or automatic
     * @param ssn String representing the Latxembourguese SSN
     * @param session used cookie in the registration process
     * @param data activation data resulting from the activation process
     */
    ActivationProcess(Boolean manualActivation, String ssn, Cookie session, JSONObject data){
        // These values come from the caller and are assigned before the JSON data is mapped; the
        // mapping call runs last.
        this.ssn = ssn;
        this.manualActivation = manualActivation;
        this.jSessionCookie = session;
        // No CookieConverter is passed here, unlike the public constructor and toJsonObject,
        // because the cookie comes from the session parameter.
        JSONUtil.mapJSONObject(data,this, new PrimitiveObjectConverter(), new DateConverter());

    }



    /**
     * Initializes the activation process with the data jsonObject.
     * @param data activation Process JSON data
     */
    public ActivationProcess(JSONObject data){
        // Uses the same converters as toJsonObject, including CookieConverter, so an object
        // written by toJsonObject can be rebuilt here with its session cookie.
        JSONUtil.mapJSONObject(data,this, new PrimitiveObjectConverter(), new DateConverter(), new CookieConverter());
    }

    /** Obtain the process ID
     * @return string with the activation process Id */
    public String getAccountActivationProcessId(){
        return this.accountActivationProcessId;
    }

    /**
     * Obtain the process citizen Id Numbers string
     * @return String citizen ID numbers contained in case of manual activation process
     */
    public String getCitizenIdNumbers(){
        return this.citizenIdNumbers;
    }


    /**
     * Obtain the SSN that generated the activation process
     * @return SSN used in activation String
     */
    public String getSsn(){
        return this.ssn;
    }

    /**
     * Verify if the activation is a manual activation
     * @return boolean to identify the process type
     */
    public Boolean isManualActivation() {
        // Returns the boxed value as stored. Assigning it to a primitive boolean throws
        // NullPointerException when it is null.
        return this.manualActivation;
    }

    /**
     * Changes the type of activation of the process
     * @param manualActivation boolean to set the process type
     */
    public void setManualActivation(Boolean manualActivation) {
        this.manualActivation = manualActivation;
    }

    /**
     * get the session cookie relative to the activation process
     * @return the cookie used while registration of creation
     */
    public Cookie getjSessionCookie() {
        return jSessionCookie;
    }

    /**
     * Convert the object into the JSONObject describing it.
     * @return JSONObject describing the activationProcess
     */
    public JSONObject toJsonObject(){
        // The converter set matches the public constructor, so the result can be passed back to
        // ActivationProcess(JSONObject).
        return JSONUtil.mapObject(this,new PrimitiveObjectConverter(), new DateConverter(), new CookieConverter());
    }


}
