/*
 * Wraps an existing Resources object and answers every overridden lookup by forwarding the call,
 * with its arguments unchanged, to that wrapped instance, returning its result or letting its
 * NotFoundException pass through. The superclass is still built from the wrapped object's assets,
 * display metrics and configuration, so Resources methods not overridden here run on that captured
 * state, while overridden ones see the wrapped object's current state. Instances can only come
 * from the public constructor, as the other one throws.
 */
package lu.bribevan.validator.content.res;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.content.res.loader.ResourcesLoader;
import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class ResourcesProxy extends Resources {

    /**
     * Target of every overridden call; assigned once in the public constructor and never replaced.
     */
    private final Resources base;

    /**
     * Always fails: the superclass is built first, then the exception aborts creation, so no proxy
     * can exist without a wrapped Resources.
     */
    private ResourcesProxy(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
        throw new UnsupportedOperationException("This constructor is not allowed");
    }

    /**
     * Needs a non-null base, since its assets, metrics and configuration are read for the
     * superclass before the field is set; a null base fails with a NullPointerException at that
     * point.
     */
    public ResourcesProxy(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.base = base;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return base.getText(id);
    }

    @Override
    public Typeface getFont(int id) throws NotFoundException {
        return base.getFont(id);
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        return base.getQuantityText(id, quantity);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return base.getString(id);
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        return base.getString(id, formatArgs);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        return base.getQuantityString(id, quantity, formatArgs);
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        return base.getQuantityString(id, quantity);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        return base.getText(id, def);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        return base.getTextArray(id);
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        return base.getStringArray(id);
    }

    @Override
    public int[] getIntArray(int id) throws NotFoundException {
        return base.getIntArray(id);
    }

    /**
     * The TypedArray comes from the wrapped instance, so the caller recycles it as with any
     * TypedArray from Resources.
     */
    @Override
    public TypedArray obtainTypedArray(int id) throws NotFoundException {
        return base.obtainTypedArray(id);
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        return base.getDimension(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        return base.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        return base.getDimensionPixelSize(id);
    }

    /**
     * baseValue scales plain fractions and parentBase scales parent-relative ones; for example a
     * resource of 50% with baseValue 200 yields 100.
     */
    @Override
    public float getFraction(int id, int baseValue, int parentBase) {
        return base.getFraction(id, baseValue, parentBase);
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        return base.getDrawable(id);
    }

    /**
     * The given theme is passed on unchanged, so themed attributes resolve against it inside the
     * wrapped instance.
     */
    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        return base.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) throws NotFoundException {
        return base.getDrawableForDensity(id, density);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        return base.getDrawableForDensity(id, density, theme);
    }

    @Override
    public Movie getMovie(int id) throws NotFoundException {
        return base.getMovie(id);
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        return base.getColor(id);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        return base.getColor(id, theme);
    }

    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        return base.getColorStateList(id);
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        return base.getColorStateList(id, theme);
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        return base.getBoolean(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        return base.getInteger(id);
    }

    @Override
    public float getFloat(int id) {
        return base.getFloat(id);
    }

    /**
     * The parsers from getLayout, getAnimation and getXml come from the wrapped instance; closing
     * them stays with the caller.
     */
    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        return base.getLayout(id);
    }

    @Override
    public XmlResourceParser getAnimation(int id) throws NotFoundException {
        return base.getAnimation(id);
    }

    @Override
    public XmlResourceParser getXml(int id) throws NotFoundException {
        return base.getXml(id);
    }

    /**
     * The stream reads from the wrapped instance's assets and is closed by the caller.
     */
    @Override
    public InputStream openRawResource(int id) throws NotFoundException {
        return base.openRawResource(id);
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        return base.openRawResource(id, value);
    }

    @Override
    public AssetFileDescriptor openRawResourceFd(int id) throws NotFoundException {
        return base.openRawResourceFd(id);
    }

    /**
     * outValue is filled in place; resolveRefs decides whether references are followed to their
     * final value.
     */
    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        base.getValue(id, outValue, resolveRefs);
    }

    @Override
    public void getValueForDensity(int id, int density, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        base.getValueForDensity(id, density, outValue, resolveRefs);
    }

    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        base.getValue(name, outValue, resolveRefs);
    }

    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        return base.obtainAttributes(set, attrs);
    }

    /**
     * The superclass version is not called here, so only the wrapped instance is asked to apply
     * the new configuration and metrics.
     */
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        base.updateConfiguration(config, metrics);
    }

    /**
     * Read from the wrapped instance on each call, so the result follows configuration updates
     * routed through this proxy or made on the wrapped instance directly.
     */
    @Override
    public DisplayMetrics getDisplayMetrics() {
        return base.getDisplayMetrics();
    }

    @Override
    public Configuration getConfiguration() {
        return base.getConfiguration();
    }

    /**
     * Name lookup runs in the wrapped instance, which returns 0 when no resource matches.
     */
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return base.getIdentifier(name, defType, defPackage);
    }

    @Override
    public String getResourceName(int resid) throws NotFoundException {
        return base.getResourceName(resid);
    }

    @Override
    public String getResourcePackageName(int resid) throws NotFoundException {
        return base.getResourcePackageName(resid);
    }

    @Override
    public String getResourceTypeName(int resid) throws NotFoundException {
        return base.getResourceTypeName(resid);
    }

    @Override
    public String getResourceEntryName(int resid) throws NotFoundException {
        return base.getResourceEntryName(resid);
    }

    @Override
    public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle) throws IOException, XmlPullParserException {
        base.parseBundleExtras(parser, outBundle);
    }

    @Override
    public void parseBundleExtra(String tagName, AttributeSet attrs, Bundle outBundle) throws XmlPullParserException {
        base.parseBundleExtra(tagName, attrs, outBundle);
    }

    /**
     * Loaders go to the wrapped instance, so resources they supply become visible through every
     * forwarded lookup here.
     */
    @Override
    public void addLoaders(ResourcesLoader... loaders) {
        base.addLoaders(loaders);
    }

    @Override
    public void removeLoaders(ResourcesLoader... loaders) {
        base.removeLoaders(loaders);
    }
}
