package com.syrorio.des.ui.viewdesigner;

import com.syrorio.des.ui.designerbase.AgsDesigner;

/**
 * STAND-IN for the designer of views (the designer is a separate program, not rebuilt here):
 * see AgsDesigner.
 */
public class AgsViewDesigner extends AgsDesigner
{
    public AgsViewDesigner()
    {
        super("com.syrorio.des.impl.viewconverter.ViewConverter", "SilverStream/Meta/Views/");
    }
}
