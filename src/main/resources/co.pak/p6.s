i30
E
