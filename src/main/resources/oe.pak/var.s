7visits,0
