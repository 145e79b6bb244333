j50
E
