/*
 * Holds three public static integer identifiers, read by name; each field stays reassignable.
 */
package androidx.fragment;

public final class R$id {

    public static int fragment_container_view_tag = 2131296493;

    public static int visible_removing_fragment_view_tag = 2131296836;

    public static int special_effects_controller_view_tag = 2131296733;
}
