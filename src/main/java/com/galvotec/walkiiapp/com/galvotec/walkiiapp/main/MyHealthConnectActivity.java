/*
 * On each resume, asks HealthConnectManager whether permission is granted and, if so, requests
 * today's step records from local midnight until now. The records come back through
 * getStepsRecord, the delegate method, which sums their counts into totalsteps and logs the total.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.StepsRecord;

import com.galvotec.walkiiapp.main.healthconnect.HealthConnectManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class MyHealthConnectActivity extends AppCompatActivity
        implements HealthConnectManager.HealthConnectManagerDelegate {

    HealthConnectManager manager = new HealthConnectManager(this);
    private HealthConnectClient healthConnectClient;
    /**
     * Recomputed from today's records on each read triggered by onResume.
     */
    private long totalsteps=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager.initialHealthConnectClient(this);

        healthConnectClient = HealthConnectClient.getOrCreate(this);
// Get today's start and end times
      Instant end = Instant.now();
      LocalDate today = LocalDate.now(ZoneId.systemDefault());
        Instant start = today.atStartOfDay(ZoneId.systemDefault()).toInstant();
        end = Instant.now();

        Log.d("DDW",""+start);
        Log.d("DDW", "End Time (Now): " + end);
    }

    @Override
    protected void onResume(){
        super.onResume();
        manager.isGrantedFuture().thenAccept(isPermissionGranted -> {
            if(isPermissionGranted){
                LocalDate today = LocalDate.now(ZoneId.systemDefault());
                Instant start = today.atStartOfDay(ZoneId.systemDefault()).toInstant();
                // join() blocks the thread running this callback until the read future completes.
                CompletableFuture<kotlin.Unit> createResult = manager.readRecordsFuture(start,Instant.now());
                createResult.join();
            }
        });
    }

    @Override
    public void getStepsRecord(List<StepsRecord> records) {
        // Reset first so each delivery counts only its own records. For example, counts of 1200
        // and 300 give 1500, and an empty list gives 0.
        totalsteps=0;
        for(StepsRecord record:records){
            Log.d("DDW",""+record.getCount());
            totalsteps=totalsteps+record.getCount();
        }
        Log.d("DDW","totalsteps="+totalsteps);
    }
}
