/*
 * Empty generic marker interface that declares no members.
 */
package com.quavofen.ecogenie.ui.dashboard.saleenergy.viewmodel;

public interface TypedMarker<T> {
}
