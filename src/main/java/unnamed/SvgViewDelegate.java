/*
 * Declares setters that apply SVG presentation and geometry props to a View, one method per prop.
 * Each takes the target view first, then the value as the React Native bridge delivers it:
 * primitives, strings, ReadableArray for lists, or Dynamic where the incoming type may vary.
 */
package unnamed;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableArray;

public interface SvgViewDelegate extends SvgPropsInterface {
    public abstract void setClipPath(View view, String pathData);
    /**
     * Rules, caps, joins and vector effect arrive as int codes; implementations decide what each
     * code maps to.
     */
    public abstract void setClipRule(View view, int clipRule);
    public abstract void setName(View view, String id);
    public abstract void setResponsible(View view, boolean responsible);

    public abstract void setMarkerStart(View view, String value);
    public abstract void setMarkerMid(View view, String value);
    public abstract void setMarkerEnd(View view, String value);
    public abstract void setPropList(View view, ReadableArray propList);
    public abstract void setDisplay(View view, String display);
    public abstract void setPointerEvents(View view, String pointerEvents);
    public abstract void setMask(View view, String mask);
    public abstract void setMatrix(View view, ReadableArray matrix);
    public abstract void setFillOpacity(View view, float opacity);
    public abstract void setFillRule(View view, int fillRule);
    /**
     * Dynamic lets one prop carry different JS types, so implementations must check getType()
     * before reading the value.
     */
    public abstract void setFill(View view, Dynamic d);
    public abstract void setStroke(View view, Dynamic stroke);
    public abstract void setStrokeLinecap(View view, int strokeLinecap);
    public abstract void setStrokeLinejoin(View view, int strokeLinejoin);
    public abstract void setStrokeDasharray(View view, Dynamic strokeDasharray);
    public abstract void setStrokeDashoffset(View view, float strokeDashoffset);
    public abstract void setVectorEffect(View view, int vectorEffect);
    public abstract void setStrokeWidth(View view, Dynamic strokeWidth);
    public abstract void setStrokeOpacity(View view, float strokeOpacity);
    public abstract void setStrokeMiterlimit(View view, float strokeMiterlimit);
    /**
     * Boxed Integer, so the value may be null, unlike the primitive float and int setters.
     */
    public abstract void setColor(View view, Integer color);
    /**
     * Circle geometry uses Dynamic too, so each coordinate may arrive as whichever JS type the
     * bridge sends.
     */
    public abstract void setCx(View view, Dynamic cx);
    public abstract void setCy(View view, Dynamic cy);
    public abstract void setR(View view, Dynamic r);
    public abstract void setFilter(View view, String filter);
}
