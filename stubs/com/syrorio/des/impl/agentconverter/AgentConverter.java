package com.syrorio.des.impl.agentconverter;

/**
 * STAND-IN for the designer's converter of agents (the designer is a separate program, not
 * rebuilt here): the metadata layout version it upgrades to (MDConverter).
 */
public class AgentConverter
{
    public static final int CURRENT_VERSION = 1;
}
