V
E
