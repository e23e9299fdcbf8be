CDF
tiny test data
degrees_north
