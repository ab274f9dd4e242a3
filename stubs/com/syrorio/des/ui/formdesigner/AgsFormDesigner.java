package com.syrorio.des.ui.formdesigner;

import com.syrorio.des.ui.designerbase.AgsDesigner;

/**
 * STAND-IN for the designer of forms (the designer is a separate program, not rebuilt here):
 * see AgsDesigner.
 */
public class AgsFormDesigner extends AgsDesigner
{
    public AgsFormDesigner()
    {
        super("com.syrorio.des.impl.formconverter.FormConverter", "SilverStream/Meta/Forms/");
    }
}
