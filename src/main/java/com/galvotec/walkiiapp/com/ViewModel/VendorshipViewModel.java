/*
 * Wraps VendorshipModel for two string lookups keyed by vendor and account number. Each successful
 * result is posted into its own MutableLiveData. Failure callbacks do nothing, so after an error
 * the matching LiveData keeps its previous value and observers get no signal.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvotec.walkiiapp.com.model.VendorshipModel;

public class VendorshipViewModel extends ViewModel {

    private final VendorshipModel model = new VendorshipModel();
    private final MutableLiveData<String> MappingNo = new MutableLiveData<>();
    private final MutableLiveData<String> Vendorship = new MutableLiveData<>();


    public MutableLiveData<String> getMappingNoData(){
        return MappingNo;
    }

    public MutableLiveData<String> VendorshipData(){
        return Vendorship;
    }

    public void getMappingNoById(int accountSerialNo, String token, int vendorNo) {

        // The model takes vendorNo before accountSerialNo, the reverse of this method's parameter
        // order.
        model.getMappingNo(vendorNo, accountSerialNo, new VendorshipModel.Callback<String>() {
            @Override
            public void onSuccess(String MappingNoData) {
                MappingNo.postValue(MappingNoData);
            }

            @Override
            public void onFailure(Exception exception) {}
        });
    }

    public void getVendorshipData(int accountSerialNo, String token, int vendorNo) {

        // Same order here: vendorNo first, then accountSerialNo. The result goes to Vendorship
        // rather than MappingNo.
        model.getVendorShip(vendorNo, accountSerialNo, new VendorshipModel.Callback<String>() {
            @Override
            public void onSuccess(String Vendorshipdata) {
                Vendorship.postValue(Vendorshipdata);
            }

            @Override
            public void onFailure(Exception exception) {}
        });
    }

}
