package com.syrorio.des.ui.agentdesigner;

import com.syrorio.des.ui.designerbase.AgsDesigner;

/**
 * STAND-IN for the designer of agents (opened from their own directory) (the designer is a separate program, not rebuilt here):
 * see AgsDesigner.
 */
public class AgsAgentDesigner extends AgsDesigner
{
    public AgsAgentDesigner()
    {
        super("com.syrorio.des.impl.agentconverter.AgentConverter", "");
    }
}
