/*
 * Declares four string keys as interface constants, which are implicitly public, static and final;
 * both value keys extend the sampler key's text with suffixes.
 */
package com.valbevan.apm.metro.api;

public interface GuardConstants {

    public static final String GD_METRO_ACTION__INCREMENTER = "MetroIncrementorAction";
    public static final String GD_METRO_ACTION__SAMPLER = "MetroSeriesSamplerAction";
    public static final String GD_METRO_ACTION__SAMPLER__VALUE = "MetroSeriesSamplerAction__Value";
    public static final String GD_METRO_ACTION__SAMPLER__MAX_Y_VALUE = "MetroSeriesSamplerAction__Value_Y_Max";

}
