package com.galvotec.walkiiapp.com.rinnii.walk.tool;

// Calculate the BMI by giving the weight and height.
public class BMI_Calulate {

        /**
         * Height is in centimetres. For example, weight 70 and height 175 gives 22.857, truncated
         * to 22.8.
         */
        public Float BMI (float weight, float height) {

            int new_BMI;
            float bmi;
            float BMI = weight/((height/100)*(height/100));

            // truncate to one decimal place
            new_BMI = (int)(BMI*10);
            bmi = (float)new_BMI/10;

            return bmi;
        }

}
