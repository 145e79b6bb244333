i5
