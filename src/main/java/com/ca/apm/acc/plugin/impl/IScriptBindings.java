package com.ca.apm.acc.plugin.impl;

import javax.script.Bindings;

/**
 * Interface that provides script engine specific bindings
 *
 * When executing different script engines, some require specific bindings to be provided so the input to the script engine is compatible with the underlying API
 * For e.g. the JavaScript engine require JSON associative arrays.
 * This interface provides a mechanism to add engine specific bindings.
 * When creating a ScriptEngine , the getAdditionalBindings() should be invoked to check if any bindings need to be set up
 */
public interface IScriptBindings {

    // returns any additional bindings that have to be setup for a specific script engine
    public Bindings getAdditionalBindings();
}
