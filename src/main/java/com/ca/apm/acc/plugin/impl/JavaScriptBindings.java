package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.utils.SecureLoggerFactory;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;

/**
 * Implements a singleton that provides script engine specific bindings
 *
 * This ensures that the bindings required for Javascript engines to process JSON data  are created just once
 * and then re-used for every Javascript engine instantiation
 */
public class JavaScriptBindings implements IScriptBindings {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(JavaScriptBindings.class);
    private Bindings bindings = null;  // for any additional bindings required for Javascript engine
    private static JavaScriptBindings instance = null;
    public static final String JAVASCRIPT_ENGINE = "rhino";

    // protected constructor so that only this package and subclasses can create instances
    protected JavaScriptBindings(final ScriptEngine se) {
        init( se );
    }
    /**
     * Returns the instance of this singleton
     *
     * @return  the instance of JavaScriptBindings
     */
    public static synchronized JavaScriptBindings getInstance() {
        if( instance == null ) {
            ScriptEngine se = new ScriptEngineManager().getEngineByName(JAVASCRIPT_ENGINE);
            instance = new JavaScriptBindings(se);
        }
        return instance;
    }

    protected void init( final ScriptEngine se ) {
        if( se != null ) {
            //check if JSON is already available
            bindings = se.createBindings();
            try {
                String checkScript =  "if (\"object\" == typeof JSON) { existing=\"true\";}";
                se.eval( checkScript , bindings );
                if( bindings.get("existing") == null ) {
                    // parse evaluates the text only once it is seen to hold nothing but JSON
                    // tokens; any other text throws SyntaxError.
                    String script =
                            "JSON={"
                                    + "parse:function(sJSON){"
                                    + "if(/^[\\],:{}\\s]*$/.test(String(sJSON)"
                                    + ".replace(/\\\\(?:[\"\\\\\\/bfnrt]|u[0-9a-fA-F]{4})/g,\"@\")"
                                    + ".replace(/\"[^\"\\\\\\n\\r]*\"|true|false|null|-?\\d+(?:\\.\\d*)?(?:[eE][+\\-]?\\d+)?/g,\"]\")"
                                    + ".replace(/(?:^|:|,)(?:\\s*\\[)+/g,\"\")))"
                                    + "return eval(\"(\"+sJSON+\")\");"
                                    + "throw new SyntaxError(\"JSON.parse\")"
                                    + "},stringify:function()"
                                    + "{var r=Object.prototype.toString"
                                    + ",t=Array.isArray||function(t)"
                                    + "{return\"[object Array]\"===r.call(t)}"
                                    + ",n={'\"':'\\\\\"'"
                                    + ",\"\\\\\":\"\\\\\\\\\""
                                    + ",\"\\b\":\"\\\\b\""
                                    + ",\"\\f\":\"\\\\f\""
                                    + ",\"\\n\":\"\\\\n\""
                                    + ",\"\\r\":\"\\\\r\""
                                    + ",\"   \":\"\\\\t\"}"
                                    + ",e=function(r)"
                                    + "{return n[r]||\"\\\\u\""
                                    + "+(r.charCodeAt(0)+65536).toString(16).substr(1)}"
                                    + ",o=/[\\\\\"\\u0000-\\u001F\\u2028\\u2029]/g;"
                                    + "return function u(n)"
                                    + "{if(null==n)return\"null\";"
                                    + "if(\"number\"==typeof n)return isFinite(n)?n.toString():\"null\""
                                    + ";if(\"boolean\"==typeof n)return n.toString();"
                                    + "if(\"object\"==typeof n)"
                                    + "{if(\"function\"==typeof n.toJSON)"
                                    + "return u(n.toJSON());"
                                    + "if(t(n))"
                                    + "{for(var i=\"[\",f=0;f<n.length;f++)"
                                    + "i+=(f?\", \":\"\")+u(n[f]);"
                                    + "return i+\"]\"}if(\"[object Object]\"===r.call(n))"
                                    + "{var a=[];for(var c in n)n.hasOwnProperty(c)&&a.push(u(c)+\": \"+u(n[c]));"
                                    + "return\"{\"+a.join(\", \")+\"}\"}}"
                                    + "return'\"'+n.toString().replace(o,e)+'\"'}}()};" ;
                    se.eval(  script , bindings );
                    if( bindings.get( "JSON") != null ) {
                        LOGGER.info( "JSON bindings created");
                    } else {
                        LOGGER.error( "Could not create JSON bindings!!");
                    }
                } else {
                    LOGGER.debug( "JSON parser available");
                    bindings.clear();
                }
            } catch (ScriptException e) {
                LOGGER.error( "Could not create JSON bindings" , e );
                bindings.clear();
            }
        } else {
            LOGGER.error( "Cannot find a JavaScript engine !!");
        }
    }
    @Override
    public Bindings getAdditionalBindings() {
        return bindings;
    }

}
