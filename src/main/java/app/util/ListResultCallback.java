/*
 * Binds the gateway result callback to lists of FeeHelper.FeeEntry.
 */
package app.util;

import com.mirilin.lib.gateway.NDGateway;

import java.util.List;

abstract class ListResultCallback implements NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>> {
}
